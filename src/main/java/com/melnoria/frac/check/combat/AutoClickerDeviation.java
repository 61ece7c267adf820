/*
 * Flags clicking whose intervals barely vary. A standard deviation below min-std-dev while the
 * mean interval is under 120 goes through the buffered path. Any other case rewards.
 */
package com.melnoria.frac.check.combat;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.CombatCheck;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.util.MathUtil;

import java.util.Deque;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class AutoClickerDeviation extends CombatCheck {

    public AutoClickerDeviation(FRAC plugin) {
        super(plugin, "AutoClicker", "deviation", 6.0, 2);
    }

    @Override
    public void onAttack(Player player, PlayerData data, Entity target) {
        if (!enabled) return;

        Deque<Double> intervals = data.getClickIntervals();
        int minSamples = getConfigInt("min-samples", 15);

        if (intervals.size() < minSamples) return;

        double minStdDev = getConfigDouble("min-std-dev", 10.0);

        double std = MathUtil.standardDeviation(intervals);
        double mean = MathUtil.mean(intervals);

        // A mean above 200 exits early with a smaller reward. From 120 to 200 every spread rewards
        // 0.25; e.g. intervals all at 150 have a deviation of 0 and still reward.
        if (mean > 200) {
            reward(data, 0.10);
            return;
        }

        if (std < minStdDev && mean < 120) {
            String details = String.format("std=%.2fms (min=%.1f), mean=%.1fms",
                    std, minStdDev, mean);
            flagWithBuffer(player, data, details);
        } else {
            reward(data, 0.25);
        }
    }
}
