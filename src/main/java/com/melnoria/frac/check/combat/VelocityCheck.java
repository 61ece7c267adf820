package com.melnoria.frac.check.combat;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.CombatCheck;
import com.melnoria.frac.data.PlayerData;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Anti-KnockBack — the client should be knocked back proportional to the server velocity.
 */
public class VelocityCheck extends CombatCheck {

    public VelocityCheck(FRAC plugin) {
        super(plugin, "Velocity", null, 10.0, 2);
    }

    @Override
    public void onAttack(Player player, PlayerData data, Entity target) {
        if (!enabled) return;

        // Get pending velocity
        Vector pending = data.getPendingVelocity();
        if (pending == null) return; // Not waiting for velocity

        // Only verify within the configured window
        long timeSince = System.currentTimeMillis() - data.getPendingVelocityTime();
        int verifyTicks = getConfigInt("verify-ticks", 20); // Default 1 second
        // Config is in ticks of 50 ms each, so the default 20 gives a 1000 ms window. Knockback
        // still pending after that is no longer judged.
        long expectedTime = verifyTicks * 50L;

        if (timeSince > expectedTime) return; // Too much time passed

        // Check if velocity was taken
        if (data.isVelocityTaken()) {
            // Knockback taken - reward
            reward(data, 0.25);
            return;
        }

        // If we're attacking without taking the knockback, that's suspicious
        double minHorizontal = getConfigDouble("min-horizontal", 0.95);
        double minVertical = getConfigDouble("min-vertical", 0.95);
        double tolerance = getConfigDouble("tolerance", 0.05);

        double expectedH = Math.sqrt(pending.getX() * pending.getX() + pending.getZ() * pending.getZ());
        double actualH = data.getHorizontalSpeed();
        double expectedV = Math.abs(pending.getY());
        double actualV = Math.abs(data.getVerticalSpeed());

        // Tolerance lowers the required fraction to 0.95 - 0.05 = 0.90, so an expected 0.40 flags
        // below 0.36. Axes whose expected value is 0.05 or less are never judged.
        boolean lowHorizontal = expectedH > 0.05 && actualH < expectedH * (minHorizontal - tolerance);
        boolean lowVertical = expectedV > 0.05 && actualV < expectedV * (minVertical - tolerance);

        if (lowHorizontal || lowVertical) {
            flagWithBuffer(player, data, String.format(
                "kb=%.2f/%.2f horiz, %.2f/%.2f vert (%dms)",
                actualH, expectedH, actualV, expectedV, timeSince
            ));
        }
    }
}
