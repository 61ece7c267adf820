/*
 * Counts fast, large turns made while the player switches attack targets, using its own "aim_snap"
 * counter instead of flagWithBuffer. A turn at or above snap-threshold made within time-threshold
 * milliseconds of the previous attack adds 1. A small turn subtracts 0.5. When the counter reaches
 * the inherited buffer limit, the check calls flag and sets the counter to one below the limit, so
 * one more snap flags again. The attack is recorded with addAttack only after the previous target
 * and attack time have been read.
 */
package com.melnoria.frac.check.combat;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.CombatCheck;
import com.melnoria.frac.data.PlayerData;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class AimSnap extends CombatCheck {

    private static final String BUFFER_SNAP = "aim_snap";

    public AimSnap(FRAC plugin) {
        super(plugin, "Aim", "snap", 10.0, 2);
    }

    @Override
    public void onAttack(Player player, PlayerData data, Entity target) {
        if (!enabled) return;

        double snapThreshold = getConfigDouble("snap-threshold", 90.0);
        long timeThreshold = getConfigInt("time-threshold", 50);
        boolean requireTargetSwitch = getConfigBoolean("require-target-switch", true);

        float yawDelta = data.getYawDelta();
        float pitchDelta = data.getPitchDelta();
        // The turn size is the Euclidean length of the yaw and pitch steps; e.g. yaw 80 and pitch
        // 60 give 100, past the default 90.
        double totalDelta = Math.sqrt(yawDelta * yawDelta + pitchDelta * pitchDelta);

        UUID targetId = target.getUniqueId();
        // A null last target, as on a first attack, counts as no switch. With the default setting
        // that attack returns early and never reaches addAttack.
        boolean targetSwitched = data.getLastTarget() != null && !data.getLastTarget().equals(targetId);

        if (requireTargetSwitch && !targetSwitched) return;

        long now = System.currentTimeMillis();
        long sinceLastAttack = now - data.getLastAttackTime();

        if (totalDelta >= snapThreshold && sinceLastAttack < timeThreshold) {
            double snapBuffer = data.incrementBuffer(BUFFER_SNAP, 1.0);

            if (snapBuffer >= buffer) {
                String details = String.format("snap=%.1f° in %dms (targetSwitch=%s)",
                        totalDelta, sinceLastAttack, targetSwitched);
                flag(player, data, details);
                data.setBuffer(BUFFER_SNAP, buffer - 1);
            }
        } else if (totalDelta < snapThreshold * 0.5) {
            data.decrementBuffer(BUFFER_SNAP, 0.5);
        }

        data.addAttack(targetId);
    }
}
