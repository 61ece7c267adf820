/*
 * Base for movement checks under the movement category, with distance helpers for subclasses to
 * use in onMove on the from and to positions.
 */
package com.melnoria.frac.check;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.data.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public abstract class MovementCheck extends Check {
    
    public MovementCheck(FRAC plugin, String name, String type, double defaultVLWeight, int defaultBuffer) {
        super(plugin, name, "movement", type, defaultVLWeight, defaultBuffer);
    }
    
    public abstract void onMove(Player player, PlayerData data, Location from, Location to);
    
    protected double getHorizontalDistance(Location from, Location to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }
    
    /**
     * Signed: positive when moving up, negative when falling.
     */
    protected double getVerticalDistance(Location from, Location to) {
        return to.getY() - from.getY();
    }
    
    /**
     * A squared distance under 0.0001 means under 0.01 blocks across all three axes; a 0.005 step
     * on X gives 0.000025 and counts as insignificant.
     */
    protected boolean isInsignificantMovement(Location from, Location to) {
        return from.distanceSquared(to) < 0.0001;
    }
}
