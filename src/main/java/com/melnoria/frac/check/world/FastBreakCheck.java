/*
 * Times each dig from START_DIGGING to FINISHED_DIGGING and flags finishes that come sooner than a
 * configured fraction of an estimated break time. The start time lives in PlayerData. A finish
 * consumes it by resetting it to 0, so only one finish per start is timed. The estimate starts
 * from a fixed 750 ms, whatever the block, and is cut for Haste and Efficiency when those config
 * toggles are on.
 */
package com.melnoria.frac.check.world;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.PacketCheck;
import com.melnoria.frac.data.PlayerData;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public class FastBreakCheck extends PacketCheck {

    private static final String CONFIG_BASE = "checks.world.fastbreak";

    public FastBreakCheck(FRAC plugin) {
        super(plugin, "FastBreak", "world", null, 10.0, 2);
    }

    @Override public void reload() {
        enabled  = plugin.getConfigManager().getBoolean(CONFIG_BASE + ".enabled", true);
        vlWeight = plugin.getConfigManager().getDouble(CONFIG_BASE + ".vl-weight", defaultVLWeight);
        buffer   = plugin.getConfigManager().getInt(CONFIG_BASE + ".buffer", defaultBuffer);
    }

    @Override
    public void onPacketReceive(Player player, PlayerData data, PacketReceiveEvent event) {
        if (!enabled) return;
        if (event.getPacketType() != PacketType.Play.Client.PLAYER_DIGGING) return;

        var packet = new WrapperPlayClientPlayerDigging(event);
        DiggingAction action = packet.getAction();
        long now = System.currentTimeMillis();

        if (action == DiggingAction.START_DIGGING) {
            // Starting a new dig overwrites any earlier unfinished start and resets the breaking
            // tick count.
            data.setLastBreakStart(now);
            data.setBreakingBlockTicks(0);
            return;
        }

        if (action != DiggingAction.FINISHED_DIGGING) return;

        long breakStart = data.getLastBreakStart();
        // A start of 0 means no open dig: either none was started or an earlier finish already
        // consumed it. A duplicate finish is therefore skipped.
        if (breakStart <= 0) return;

        long breakDuration = now - breakStart;
        double thresholdPercent = plugin.getConfigManager().getDouble(
                CONFIG_BASE + ".threshold-percent", 0.90D);

        double expectedMs = estimateBreakTimeMs(player, data);
        // With no effects the estimate is 750 ms, and at the default fraction 0.90 the minimum is
        // 675 ms, so a 600 ms dig flags.
        double minAllowed = expectedMs * thresholdPercent;

        if (expectedMs > 100 && breakDuration < minAllowed) {
            flagWithBuffer(player, data, String.format(
                    "break %dms (expected\u2265%.0fms)", breakDuration, minAllowed));
        }

        // Every timed finish is counted, flagged or not, and then the start is cleared to close
        // the dig.
        data.addBlockBreak();
        data.setLastBreakStart(0);
    }

    private double estimateBreakTimeMs(Player player, PlayerData data) {
        double base = 750.0;

        if (plugin.getConfigManager().getBoolean(CONFIG_BASE + ".account-haste", true)) {
            if (player.hasPotionEffect(PotionEffectType.HASTE)) {
                // Haste takes 30% off regardless of its amplifier: 750 becomes 525 ms.
                base *= 0.70;
            }
        }

        if (plugin.getConfigManager().getBoolean(CONFIG_BASE + ".account-efficiency", true)) {
            ItemStack tool = player.getInventory().getItemInMainHand();
            if (tool != null && tool.containsEnchantment(Enchantment.EFFICIENCY)) {
                int level = tool.getEnchantmentLevel(Enchantment.EFFICIENCY);
                // Efficiency removes 12% per level, with the factor floored at 0.30. Level 3 gives
                // 0.64, which is 480 ms from 750. Level 6 and above all give 0.30.
                base *= Math.max(0.30, 1.0 - (level * 0.12));
            }
        }

        return Math.max(50, base);
    }
}
