package com.melnoria.frac.check.movement;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.util.MovementUtil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Detects spider-like climbing on non-climbable walls
 */
public class SpiderCheck extends MovementCheck {
    
    public SpiderCheck(FRAC plugin) {
        super(plugin, "Spider", null, 10.0, 3);
    }
    
    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        // Disabled checks and movements too small to matter return before any config is read.
        if (!enabled) return;
        if (isInsignificantMovement(from, to)) return;
        
        // Ignore when climbing, in water, gliding or in a vehicle
        if (data.isClimbing() || data.isInWater() || data.isGliding() || data.isInVehicle()) {
            return;
        }
        
        // Check if moving up without being on a climbable block
        if (MovementUtil.isOnClimbable(to)) {
            return; // On climbable, normal movement
        }
        
        double minClimbSpeed = getConfigDouble("min-climb-speed", 0.1);
        double vy = getVerticalDistance(from, to);
        double hDist = getHorizontalDistance(from, to);
        
        // Check if climbing up with significant vertical, minimal horizontal
        if (vy >= minClimbSpeed && hDist <= 0.2) {
            // Check if there's a wall to climb
            if (isAdjacentToSolidWall(to) && !data.isOnGround() && data.getAirTicks() > 3) {
                // Three conditions must all hold: a wall to cling to, no ground contact, and more
                // than 3 air ticks, which lets the first ticks of a jump pass.
                flagWithBuffer(player, data, String.format("spider vy=%.3f against wall, air=%d", 
                    vy, data.getAirTicks()));
            }
        }
    }
    
    /**
     * True if any block half a block above the feet, 0.35 out along +X, -X, +Z or -Z, is solid;
     * diagonal neighbours are never sampled.
     */
    private boolean isAdjacentToSolidWall(Location loc) {
        // Check 4 directions half a block above the feet
        double[][] offsets = {
            {0.35, 0},
            {-0.35, 0},
            {0, 0.35},
            {0, -0.35}
        };
        
        for (double[] offset : offsets) {
            Block block = loc.clone().add(offset[0], 0.5, offset[1]).getBlock();
            Material type = block.getType();
            if (type.isSolid() && !type.isAir()) {
                return true;
            }
        }
        return false;
    }
}
