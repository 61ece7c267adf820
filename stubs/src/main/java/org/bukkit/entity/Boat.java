// Stand-in for Bukkit's Boat (Paper API), for running FRAC without a server.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class Boat extends Entity {
    public Boat(UUID uniqueId, int entityId, Location location) {
        super(uniqueId, entityId, location, 1.375, 0.5625);
    }
}
