// Stand-in for Bukkit's Listener (Paper API), for running FRAC without a server.
package org.bukkit.event;

public interface Listener {
}
