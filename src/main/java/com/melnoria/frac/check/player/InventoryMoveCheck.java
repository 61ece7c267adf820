/*
 * Flags a player who moves while an inventory is open. onMove compares the horizontal distance and
 * the rising part of the vertical distance of each move against one configured cap. It skips moves
 * inside the knockback window and, when rotation is allowed, moves that only turn the view. reload
 * and the two config helpers read keys under the same base, and onMove reads its own settings on
 * every move.
 */
package com.melnoria.frac.check.player;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class InventoryMoveCheck extends MovementCheck {

    private static final String CONFIG_BASE = "checks.player.inventorymove";

    public InventoryMoveCheck(FRAC plugin) {
        // The defaults 8.0 (VL weight) and 2 (buffer) are the fallbacks reload uses when the
        // config keys are missing.
        super(plugin, "InventoryMove", null, 8.0, 2);
    }

    @Override public void reload() {
        enabled  = plugin.getConfigManager().getBoolean(CONFIG_BASE + ".enabled", true);
        vlWeight = plugin.getConfigManager().getDouble(CONFIG_BASE + ".vl-weight", defaultVLWeight);
        buffer   = plugin.getConfigManager().getInt(CONFIG_BASE + ".buffer", defaultBuffer);
    }

    @Override protected double getConfigDouble(String key, double def) {
        return plugin.getConfigManager().getDouble(CONFIG_BASE + "." + key, def);
    }

    @Override protected boolean getConfigBoolean(String key, boolean def) {
        return plugin.getConfigManager().getBoolean(CONFIG_BASE + "." + key, def);
    }

    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        if (!enabled) return;
        // With the inventory closed, each move only calls reward with 0.05, so normal walking
        // slowly pays back earlier flags.
        if (!data.isInventoryOpen()) { reward(data, 0.05); return; }

        boolean allowRotation = getConfigBoolean("allow-rotation", true);
        double maxSpeed = getConfigDouble("max-speed", 0.1D);

        // Knockback moves the player without his input, so moves inside the velocity window are
        // not judged.
        if (System.currentTimeMillis() - data.getLastVelocityTime()
                < plugin.getConfigManager().getInt("exemptions.velocity-ticks", 40) * 50L) return;

        double horizontal = getHorizontalDistance(from, to);
        // Only rising counts: gravity alone moves a falling player more than the cap.
        double vertical   = Math.max(0, getVerticalDistance(from, to));

        if (allowRotation) {
            float yawDiff   = Math.abs(to.getYaw()   - from.getYaw());
            // Folds the yaw difference into the range 0–180, so a turn from 350 to 10 counts as 20
            // degrees and not 340.
            if (yawDiff > 180) yawDiff = 360 - yawDiff;
            float pitchDiff = Math.abs(to.getPitch() - from.getPitch());
            // A move that neither changes position nor rotates is not treated as rotation-only,
            // but its distances of 0 cannot exceed a cap of zero or more.
            boolean onlyRotation = horizontal < 0.001 && vertical < 0.001
                                   && (yawDiff > 0 || pitchDiff > 0);
            if (onlyRotation) return;
        }

        // Each axis is compared separately against the same cap.
        if (horizontal > maxSpeed || vertical > maxSpeed) {
            // For example, h=0.150 against the default 0.10 flags through the buffer, while 0.08
            // passes.
            flagWithBuffer(player, data, String.format(
                    "inv-move h=%.3f v=%.3f (max=%.2f)", horizontal, vertical, maxSpeed));
        }
    }
}
