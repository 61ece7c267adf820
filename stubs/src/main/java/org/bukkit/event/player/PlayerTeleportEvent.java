// Stand-in for Bukkit's PlayerTeleportEvent (Paper API), for running FRAC without a server.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Not a PlayerMoveEvent here: on Paper it has its own handler list, so a move handler never sees it. */
public class PlayerTeleportEvent extends PlayerEvent {
    private final Location from;
    private final Location to;

    public PlayerTeleportEvent(Player player, Location from, Location to) {
        super(player);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }
}
