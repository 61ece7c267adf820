/*
 * Flags airborne players who descend too slowly after falling a while; grounded and other exempt
 * moves and clear falls lower the buffer through reward.
 */
package com.melnoria.frac.check.movement;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class FlyGlide extends MovementCheck {

    public FlyGlide(FRAC plugin) {
        super(plugin, "Fly", "glide", 10.0, 5);
    }

    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        if (!enabled) return;
        if (isInsignificantMovement(from, to)) return;

        // Each of these states explains a slow or zero descent, so it rewards and ends the check.
        if (data.isGliding() || data.isInWater() || data.isClimbing() || data.isOnGround()) {
            reward(data, 0.1);
            return;
        }

        int minAirTicks = getConfigInt("min-air-ticks", 10);
        double minFallSpeed = getConfigDouble("min-fall-speed", 0.05);

        if (data.getAirTicks() < minAirTicks) return;

        double vy = data.getVerticalSpeed();

        // With the defaults, vy=-0.02 after falling 2.0 blocks flags because -0.05 < -0.02 <= 0,
        // vy=-0.08 rewards 0.25, and any rising move (vy > 0) does neither.
        if (vy > -minFallSpeed && vy <= 0 && data.getFallDistance() > 1.5) {
            flagWithBuffer(player, data,
                    String.format("glide vy=%.4f, air=%d, fall=%.2f",
                            vy, data.getAirTicks(), data.getFallDistance()));
        } else if (vy <= -minFallSpeed) {
            reward(data, 0.25);
        }
    }
}
