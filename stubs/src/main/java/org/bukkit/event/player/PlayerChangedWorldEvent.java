// Stand-in for Bukkit's PlayerChangedWorldEvent (Paper API), for running FRAC without a server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {
    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
