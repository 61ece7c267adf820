// Stand-in for Bukkit's GameMode (Paper API), for running FRAC without a server.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
