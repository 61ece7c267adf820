/*
 * Judges the timing between clicks by two statistics over the recorded intervals: a consistency
 * score and the kurtosis. It flags through the buffered path only when both are out of range,
 * meaning consistency above max-consistency and kurtosis outside the min/max band. One alone is
 * not enough.
 */
package com.melnoria.frac.check.combat;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.CombatCheck;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.util.MathUtil;

import java.util.Deque;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class AutoClickerConsistency extends CombatCheck {

    public AutoClickerConsistency(FRAC plugin) {
        super(plugin, "AutoClicker", "consistency", 8.0, 2);
    }

    @Override
    public void onAttack(Player player, PlayerData data, Entity target) {
        if (!enabled) return;

        Deque<Double> intervals = data.getClickIntervals();
        int minSamples = getConfigInt("min-samples", 20);

        if (intervals.size() < minSamples) return;

        double maxConsistency = getConfigDouble("max-consistency", 0.95);
        double minKurtosis = getConfigDouble("min-kurtosis", -1.0);
        double maxKurtosis = getConfigDouble("max-kurtosis", 5.0);

        double consistency = MathUtil.consistency(intervals);
        double kurtosis = MathUtil.kurtosis(intervals);

        boolean tooConsistent = consistency > maxConsistency;
        boolean abnormalShape = kurtosis < minKurtosis || kurtosis > maxKurtosis;

        if (tooConsistent && abnormalShape) {
            String details = String.format("consistency=%.3f, kurtosis=%.2f",
                    consistency, kurtosis);
            flagWithBuffer(player, data, details);
        } else if (consistency < maxConsistency - 0.10) {
            reward(data, 0.25);
        }
    }
}
