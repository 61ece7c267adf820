/*
 * Flags horizontal moves faster than a limit from MotionPredictor.maxHorizontalDelta, built from
 * the ground, sprint, sneak, speed-level and ice state with threshold-percent. The limit is then
 * scaled down for soul sand and slowness and up for legacy clients. Vehicle, flight, gliding and
 * riptide moves are skipped. Moves at or under the limit, or of 0.05 or less, reward 0.15.
 */
package com.melnoria.frac.check.movement;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.prediction.MotionPredictor;
import com.melnoria.frac.util.MovementUtil;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Speed check.
 * Detects horizontal movement speed exceeding maximum possible values,
 * accounting for potion effects, surface type, and environment.
 */
public class SpeedCheck extends MovementCheck {

    public SpeedCheck(FRAC plugin) {
        super(plugin, "Speed", null, 10.0, 5);
    }

    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        if (!enabled) return;

        if (isInsignificantMovement(from, to)) return;
        if (data.isInVehicle() || data.isFlying() || data.isGliding() || data.isRiptiding()) return;

        double thresholdPercent = getConfigDouble("threshold-percent", 1.01);
        int speedLevel = MovementUtil.getSpeedAmplifier(player);
        int slowness = MovementUtil.getSlownessAmplifier(player);

        // Use predicted max from MotionPredictor engine
        double predictedMax = MotionPredictor.maxHorizontalDelta(
                data.isOnGround(),
                data.isSprinting(),
                data.isSneaking(),
                speedLevel,
                data.isOnIce(),
                thresholdPercent
        );

        // Account for soul sand
        if (data.isOnSoulSand()) {
            // For example, a limit of 0.3 drops to 0.18 on soul sand.
            predictedMax *= 0.6;
        }

        // Account for slowness effect
        if (slowness > 0) {
            // A slowness value of 1 divides by 1.15 (≈0.870×) and 2 divides by 1.3 (≈0.769×); for
            // example, 0.18 becomes about 0.1565 at value 1.
            predictedMax *= (1.0 / (1.0 + 0.15 * slowness));
        }

        // If legacy client, apply leniency multiplier
        if (data.isLegacyClient()) {
            // Continuing the example, 0.1565 × 1.08 ≈ 0.169; the three scalings multiply, so their
            // order does not change the result.
            predictedMax *= 1.08;
        }

        double speed = getHorizontalDistance(from, to);

        // The 0.05 floor means tiny moves reward and never flag, whatever the limit.
        if (speed > predictedMax && speed > 0.05) {
            flagWithBuffer(player, data,
                    String.format("speed=%.4f (max=%.4f, sprint=%s)",
                            speed, predictedMax, data.isSprinting()));
        } else {
            reward(data, 0.15);
        }
    }
}
