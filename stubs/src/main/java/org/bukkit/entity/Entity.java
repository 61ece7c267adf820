// Stand-in for Bukkit's Entity (Paper API), for running FRAC without a server.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

public class Entity {
    private final UUID uniqueId;
    private final int entityId;
    private final double width;
    private final double height;
    private Location location;
    private Entity vehicle;

    public Entity(UUID uniqueId, int entityId, Location location) {
        // Every entity built this way gets a player's 0.6 by 1.8 box, whatever its kind.
        this(uniqueId, entityId, location, 0.6, 1.8);
    }

    protected Entity(UUID uniqueId, int entityId, Location location, double width, double height) {
        this.uniqueId = uniqueId;
        this.entityId = entityId;
        this.location = location.clone();
        this.width = width;
        this.height = height;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public int getEntityId() {
        return entityId;
    }

    /** A copy of the entity's location (feet). */
    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    /** Centred on the location: width wide, height high. */
    public BoundingBox getBoundingBox() {
        double half = width / 2;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + height, location.getZ() + half);
    }

    /** True when the block at the feet is water. */
    public boolean isInWater() {
        return location.getBlock().getType() == Material.WATER;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    public boolean addPassenger(Entity passenger) {
        // Only the passenger's vehicle link is set; the vehicle keeps no passenger list.
        passenger.vehicle = this;
        return true;
    }

    public boolean leaveVehicle() {
        boolean riding = vehicle != null;
        vehicle = null;
        return riding;
    }
}
