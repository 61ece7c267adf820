// Stand-in for Bukkit's CommandSender (Paper API), for running FRAC without a server.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
