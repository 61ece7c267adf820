/*
 * Flags moves faster than item use allows while the player uses an item or blocks with a slowing
 * item in the main hand. The limit is the speed that MovementUtil expects for the player's ground,
 * sprint, sneak, speed-effect and ice state, times 0.35 and threshold-percent. Moves at or under
 * that limit, or of 0.08 or less, reward 0.1.
 */
package com.melnoria.frac.check.movement;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.util.MovementUtil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * NoSlow check.
 * Detects moving at normal speed while using items that should slow movement.
 */
public class NoSlowCheck extends MovementCheck {

    public NoSlowCheck(FRAC plugin) {
        super(plugin, "NoSlow", null, 8.0, 5);
    }

    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        if (!enabled) return;

        if (isInsignificantMovement(from, to)) return;
        // Either state is enough to go on.
        if (!data.isUsingItem() && !data.isBlocking()) return;

        // Check what they're holding
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        // Only the main hand is inspected; the off-hand item plays no part.
        if (!isSlowingItem(mainHand)) return;

        double thresholdPercent = getConfigDouble("threshold-percent", 0.85);
        double expected = MovementUtil.getExpectedHorizontalSpeed(
                player,
                data.isOnGround(),
                data.isSprinting(),
                data.isSneaking(),
                MovementUtil.getSpeedAmplifier(player),
                data.isOnIce()
        );

        // Bow/item use reduces speed to 0.35x
        double maxWhileUsing = expected * 0.35 * thresholdPercent;
        // For example, an expected speed of 0.28 gives 0.28 × 0.35 × 0.85 ≈ 0.0833 as the limit.
        double speed = getHorizontalDistance(from, to);

        // The 0.08 floor keeps very small steps from flagging even when the scaled limit is lower.
        if (speed > maxWhileUsing && speed > 0.08) {
            flagWithBuffer(player, data,
                    String.format("noslow speed=%.4f (max=%.4f)", speed, maxWhileUsing));
        } else {
            reward(data, 0.1);
        }
    }

    private boolean isSlowingItem(ItemStack item) {
        // A null or air stack never slows the player.
        if (item == null || item.getType().isAir()) return false;
        Material type = item.getType();
        String name = type.name();

        // Food counts through isEdible, any material whose name contains BOW or HORN counts by
        // name, and the trident, shield and spyglass count by exact type.
        return type.isEdible() ||
                name.contains("BOW") ||
                name.contains("CROSSBOW") ||
                type == Material.TRIDENT ||
                type == Material.SHIELD ||
                type == Material.SPYGLASS ||
                name.contains("HORN");
    }
}
