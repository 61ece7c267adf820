package com.melnoria.frac.check.movement;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Scaffold check (SafeWalk / Bridge assist).
 * Detects actions that are consistent with scaffold modules:
 * - Placing blocks immediately before/while moving
 * - Unusual pitch while bridging
 * - Placing below while moving horizontally
 */
public class ScaffoldCheck extends MovementCheck {

    public ScaffoldCheck(FRAC plugin) {
        super(plugin, "Scaffold", null, 10.0, 3);
    }

    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        if (!enabled) return;

        if (isInsignificantMovement(from, to)) return;

        long lastPlace = data.getLastBlockPlace();
        // Zero means no block has been placed yet.
        if (lastPlace == 0) return;

        long now = data.getLastMovementTime();
        // Both times come from player data, so the delta is in milliseconds between the last place
        // and the last movement.
        long placeDelta = now - lastPlace;

        long minDelay = getConfigInt("min-delay", 50);
        boolean checkAngle = getConfigBoolean("check-angle", true);
        double maxAngle = getConfigDouble("max-angle", 90.0);
        boolean checkDownward = getConfigBoolean("check-downward", true);

        // Block place and walk with no proper delay
        if (placeDelta < minDelay && getHorizontalDistance(from, to) > 0.05) {
            flagWithBuffer(player, data,
                    String.format("scaffold delay=%dms (min=%d)", placeDelta, minDelay));
        }

        // Pitch angle check: flags a shallow pitch while moving shortly after placing
        if (checkAngle && placeDelta < 200) {
            float pitch = data.getLastPitch();
            if (pitch < 70 && getHorizontalDistance(from, to) > 0.1) {
                // Example: pitch 30 gives 60 degrees from vertical, which is then compared to
                // max-angle.
                double angleFromVertical = 90 - Math.abs(pitch);
                if (angleFromVertical > maxAngle) {
                    flagWithBuffer(player, data,
                            String.format("scaffold pitch=%.1f° while bridging", pitch));
                }
            }
        }

        // Placing below while moving away horizontally
        if (checkDownward && placeDelta < 150 && data.getVerticalSpeed() <= 0) {
            double hSpeed = getHorizontalDistance(from, to);
            if (hSpeed > 0.12) {
                Location blockBelow = to.clone().subtract(0, 1, 0);
                // Null when no interacted block is recorded.
                if (data.getLastInteractedBlock() != null) {
                    // distanceSquared, so 4.0 means within 2 blocks of the block under the feet.
                    double dist = data.getLastInteractedBlock().distanceSquared(blockBelow);
                    if (dist < 4.0) {
                        flagWithBuffer(player, data, "placing below while moving horizontally");
                    }
                }
            }
        }
    }
}
