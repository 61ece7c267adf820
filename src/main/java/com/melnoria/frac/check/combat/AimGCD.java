/*
 * Checks whether recent yaw changes, and separately pitch changes, share a common step that is
 * positive but below gcd-threshold, and flags through the buffered path when either does. Yaw
 * steps come from MathUtil.angleDifference over consecutive yaw history entries. Pitch steps are
 * plain absolute differences. In both, steps of 0.01 degrees or less are dropped before
 * MathUtil.gcd is taken. The rotation-delta deque only gates on sample count. Only a large yaw
 * divisor earns a reward; pitch can flag but never rewards.
 */
package com.melnoria.frac.check.combat;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.CombatCheck;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.util.MathUtil;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class AimGCD extends CombatCheck {

    public AimGCD(FRAC plugin) {
        super(plugin, "Aim", "gcd", 7.0, 3);
    }

    @Override
    public void onAttack(Player player, PlayerData data, Entity target) {
        if (!enabled) return;

        Deque<Double> rotationDeltas = data.getRotationDeltas();
        int minSamples = getConfigInt("min-samples", 20);

        // The gate counts getRotationDeltas, not the yaw history, so the yaw list built below can
        // still come out short; the size-10 check after the loop covers that.
        if (rotationDeltas.size() < minSamples) return;

        double gcdThreshold = getConfigDouble("gcd-threshold", 0.00001);

        List<Double> yawDeltas = new ArrayList<>();

        Deque<Float> yawHistory = data.getYawHistory();
        Float prev = null;
        for (Float yaw : yawHistory) {
            if (prev != null) {
                float delta = MathUtil.angleDifference(yaw, prev);
                // Near-still frames stay out of the divisor; e.g. a history of 10, 10, 10.5 yields
                // the single delta 0.5.
                if (delta > 0.01f) {
                    yawDeltas.add((double) delta);
                }
            }
            prev = yaw;
        }

        if (yawDeltas.size() < 10) return;

        double[] values = yawDeltas.stream().mapToDouble(Double::doubleValue).toArray();
        double gcd = MathUtil.gcd(values);

        // A zero divisor neither flags nor rewards. A divisor from the threshold up to ten times
        // it also does neither; with the default 0.00001 that band is 0.00001 to 0.0001.
        if (gcd < gcdThreshold && gcd > 0) {
            String details = String.format("gcd=%.8f (threshold=%.8f)", gcd, gcdThreshold);
            flagWithBuffer(player, data, details);
        } else if (gcd >= gcdThreshold * 10) {
            reward(data, 0.25);
        }

        List<Double> pitchDeltas = new ArrayList<>();

        Deque<Float> pitchHistory = data.getPitchHistory();
        prev = null;
        for (Float pitch : pitchHistory) {
            if (prev != null) {
                float delta = Math.abs(pitch - prev);
                if (delta > 0.01f) {
                    pitchDeltas.add((double) delta);
                }
            }
            prev = pitch;
        }

        if (pitchDeltas.size() >= 10) {
            double[] pitchValues = pitchDeltas.stream().mapToDouble(Double::doubleValue).toArray();
            double pitchGcd = MathUtil.gcd(pitchValues);

            if (pitchGcd < gcdThreshold && pitchGcd > 0) {
                String details = String.format("pitch-gcd=%.8f", pitchGcd);
                flagWithBuffer(player, data, details);
            }
        }
    }
}
