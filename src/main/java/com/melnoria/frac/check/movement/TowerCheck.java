package com.melnoria.frac.check.movement;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Detects tower/scaffold vertical movement (pillar-up with block placement)
 */
public class TowerCheck extends MovementCheck {
    
    private static final String BUFFER_TOWER = "tower_rate";
    
    public TowerCheck(FRAC plugin) {
        super(plugin, "Tower", null, 10.0, 2);
    }
    
    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        if (!enabled) return;
        if (isInsignificantMovement(from, to)) return;
        
        long lastPlace = data.getLastBlockPlace();
        // 0 means no block placement has been recorded, and the rate check needs one to measure
        // against.
        if (lastPlace == 0) {
            return;
        }
        
        double maxSpeed = getConfigDouble("max-speed", 4.0);
        boolean checkJumpTiming = getConfigBoolean("check-jump-timing", true);
        
        double vy = getVerticalDistance(from, to);
        double hDist = getHorizontalDistance(from, to);
        
        // Condition: Moving up quickly with minimal horizontal movement right after placing block.
        if (vy > 0.35 && hDist < 0.15 && System.currentTimeMillis() - lastPlace < 500) {
            // Each block placed under the feet while pillaring up raises the player one block, so
            // the placements in the last second are the tower's speed in blocks per second.
            double speedBps = data.getBlockPlacesPerSecond();
            
            if (speedBps > maxSpeed) {
                flagWithBuffer(player, data, String.format("tower %.1f b/s (max=%.1f)", 
                    speedBps, maxSpeed));
            }
        }
        
        // Accumulate repeated steep vertical moves with little horizontal movement
        if (checkJumpTiming && vy > 0.4 && hDist < 0.1) {
            // This buffer adds up vy for every steep move, whether or not a block was placed; any
            // other move drains it by 0.25.
            double rate = data.incrementBuffer(BUFFER_TOWER, vy);
            if (rate >= buffer) {
                flag(player, data, String.format("tower burst total=%.2f", rate));
                // Resetting to buffer - 1 rather than 0 means a total of 1 more, about three moves
                // over 0.4, flags again.
                data.setBuffer(BUFFER_TOWER, buffer - 1); // Partial reset
            }
        } else {
            data.decrementBuffer(BUFFER_TOWER, 0.25);
        }
    }
}
