// Stand-in for Bukkit's CommandExecutor (Paper API), for running FRAC without a server.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
