/*
 * Runs three independent rotation tests on each attack, each using the Euclidean length of the yaw
 * and pitch steps. A snap is a step over min-snap-angle right after a step under 5. Acceleration
 * is a change in step length over max-acceleration while both steps exceed 10. Each of these two
 * keeps its own counter, which rises by 1 on a hit and falls by 0.5 otherwise; at the limit it
 * flags and drops to one below. The third test reads the rotation-delta history and flags
 * directly, without a counter.
 */
package com.melnoria.frac.check.combat;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.CombatCheck;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.util.MathUtil;

import java.util.Deque;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class KillAuraRotation extends CombatCheck {

    private static final String BUFFER_SNAP = "killaura_rotation_snap";
    private static final String BUFFER_ACCEL = "killaura_rotation_accel";

    public KillAuraRotation(FRAC plugin) {
        super(plugin, "KillAura", "rotation", 5.0, 3);
    }

    @Override
    public void onAttack(Player player, PlayerData data, Entity target) {
        if (!enabled) return;

        float yawDelta = data.getYawDelta();
        float pitchDelta = data.getPitchDelta();
        float lastYawDelta = data.getLastYawDelta();
        float lastPitchDelta = data.getLastPitchDelta();

        double minSnapAngle = getConfigDouble("min-snap-angle", 30.0);
        double maxAcceleration = getConfigDouble("max-acceleration", 50.0);

        double totalDelta = Math.sqrt(yawDelta * yawDelta + pitchDelta * pitchDelta);
        double lastTotalDelta = Math.sqrt(lastYawDelta * lastYawDelta + lastPitchDelta * lastPitchDelta);

        // e.g. a previous step of 2 and a current step of 40 count as a snap with the default 30.
        if (totalDelta > minSnapAngle && lastTotalDelta < 5.0f) {
            double snapBuffer = data.incrementBuffer(BUFFER_SNAP, 1.0);

            if (snapBuffer >= buffer) {
                String details = String.format("snap=%.1f°, prev=%.1f°", totalDelta, lastTotalDelta);
                flag(player, data, details);
                data.setBuffer(BUFFER_SNAP, buffer - 1);
            }
        } else {
            data.decrementBuffer(BUFFER_SNAP, 0.5);
        }

        double acceleration = Math.abs(totalDelta - lastTotalDelta);

        // e.g. steps of 15 then 70 give 55, past the default 50. Requiring both steps above 10
        // leaves a turn that starts near rest, such as 2 then 60, to the snap test alone.
        if (acceleration > maxAcceleration && totalDelta > 10.0 && lastTotalDelta > 10.0) {
            double accelBuffer = data.incrementBuffer(BUFFER_ACCEL, 1.0);

            if (accelBuffer >= buffer) {
                String details = String.format("accel=%.1f, delta=%.1f°", acceleration, totalDelta);
                flag(player, data, details);
                data.setBuffer(BUFFER_ACCEL, buffer - 1);
            }
        } else {
            data.decrementBuffer(BUFFER_ACCEL, 0.5);
        }

        Deque<Double> rotationDeltas = data.getRotationDeltas();

        // The history needs at least 10 samples. A match here calls flag on every qualifying
        // attack, bypassing both counters and flagWithBuffer.
        if (rotationDeltas.size() >= 10) {
            double consistency = MathUtil.consistency(rotationDeltas);
            double std = MathUtil.standardDeviation(rotationDeltas);

            if (consistency > 0.98 && totalDelta > 10.0) {
                String details = String.format("consistency=%.3f, std=%.2f", consistency, std);
                flag(player, data, details);
            }
        }
    }
}
