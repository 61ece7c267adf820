/*
 * Records each attack and then counts the entries in the recent-targets map whose time lies within
 * time-window milliseconds of now. Reaching min-targets flags through the buffered path when the
 * yaw step exceeds 45 degrees or the count goes past the minimum. A count below the minimum
 * rewards.
 */
package com.melnoria.frac.check.combat;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.CombatCheck;
import com.melnoria.frac.data.PlayerData;

import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class KillAuraMultiTarget extends CombatCheck {

    public KillAuraMultiTarget(FRAC plugin) {
        super(plugin, "KillAura", "multi-target", 8.0, 2);
    }

    @Override
    public void onAttack(Player player, PlayerData data, Entity target) {
        if (!enabled) return;

        // The attack is recorded first, so the current target is part of the count below.
        data.addAttack(target.getUniqueId());

        Map<UUID, Long> recentTargets = data.getRecentTargets();
        int timeWindow = getConfigInt("time-window", 1000);
        int minTargets = getConfigInt("min-targets", 3);

        long now = System.currentTimeMillis();
        long cutoff = now - timeWindow;

        int targetsInWindow = 0;
        for (Long attackTime : recentTargets.values()) {
            if (attackTime >= cutoff) {
                targetsInWindow++;
            }
        }

        // Exactly min-targets with a yaw step of 45 or less neither flags nor rewards; e.g. three
        // targets with the default 3 and a yaw step of 30.
        if (targetsInWindow >= minTargets) {
            float yawDelta = data.getYawDelta();

            if (yawDelta > 45.0f || targetsInWindow > minTargets) {
                String details = String.format("targets=%d in %dms, yawDelta=%.1f°",
                        targetsInWindow, timeWindow, yawDelta);
                flagWithBuffer(player, data, details);
            }
        } else {
            reward(data, 0.25);
        }
    }
}
