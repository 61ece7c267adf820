package com.melnoria.frac.check.movement;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.util.MovementUtil;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Detects step-up height violations
 */
public class StepCheck extends MovementCheck {
    
    public StepCheck(FRAC plugin) {
        super(plugin, "Step", null, 10.0, 3);
    }
    
    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        if (!enabled) return;
        if (isInsignificantMovement(from, to)) return;
        
        // Ignore in vehicles or when flying/gliding
        if (data.isInVehicle() || data.isFlying() || data.isGliding()) return;
        
        // With the defaults a rise must exceed 0.7 (0.6 + 0.1) to be checked, so rises between 0.6
        // and 0.7 neither flag nor earn a reward.
        double maxStep = getConfigDouble("max-step", 0.6);
        double tolerance = getConfigDouble("tolerance", 0.1);
        double yChange = getVerticalDistance(from, to);
        double hDist = getHorizontalDistance(from, to);
        
        // Step up with some horizontal movement, ignoring vertical changes of 2 blocks or more
        if (yChange > maxStep + tolerance && hDist > 0.05 && yChange < 2.0) {
            // Only flag when stepping off solid ground
            boolean hasBlockBelow = MovementUtil.hasSolidBlockBelow(from);
            
            // Both the tracked on-ground state and a solid block under the start point are
            // required; either one alone never flags.
            if (hasBlockBelow && data.isOnGround()) {
                flagWithBuffer(player, data, String.format("step dy=%.3f (max=%.2f)", 
                    yChange, maxStep));
            }
        } else if (yChange <= maxStep) {
            // Within normal step range
            reward(data, 0.1);
        }
    }
}
