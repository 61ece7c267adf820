// Stand-in for Bukkit's Command (Paper API), for running FRAC without a server.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
