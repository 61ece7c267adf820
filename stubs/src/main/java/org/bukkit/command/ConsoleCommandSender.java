// Stand-in for Bukkit's ConsoleCommandSender (Paper API), for running FRAC without a server.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
