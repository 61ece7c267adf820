/*
 * Flags players whose tracked data puts them on ground while they move over or in water, or lava
 * when check-lava is on. Moves that are neither on a liquid surface nor in liquid reward 0.1 and
 * stop. Frost Walker boots (when allowed) and a solid block below exempt the move. Two tests
 * follow, and both may flag the same move: horizontal speed over 0.08 while on ground in liquid,
 * and speed over 0.05 while the destination block itself is water or lava.
 */
package com.melnoria.frac.check.movement;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.util.MovementUtil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Jesus check (WalkOnWater / WalkOnLava).
 * Detects moving horizontally on water or lava surface.
 */
public class JesusCheck extends MovementCheck {

    public JesusCheck(FRAC plugin) {
        super(plugin, "Jesus", null, 12.0, 2);
    }

    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        if (!enabled) return;

        if (isInsignificantMovement(from, to)) return;
        // Swimming, riding and gliding all move legitimately across liquid.
        if (data.isSwimming() || data.isInVehicle() || data.isGliding()) return;

        boolean allowFrostWalker = getConfigBoolean("allow-frost-walker", true);
        boolean checkLava = getConfigBoolean("check-lava", true);

        // Sampling 0.1 below the feet finds the liquid block under a player standing at surface
        // height.
        Block below = to.clone().subtract(0, 0.1, 0).getBlock();
        Material belowMat = below.getType();

        boolean onSurface = belowMat == Material.WATER ||
                (checkLava && belowMat == Material.LAVA);

        // Lava state counts here only when check-lava is on.
        if (!onSurface && !data.isInWater() && !(checkLava && data.isInLava())) {
            reward(data, 0.1);
            return;
        }

        if (allowFrostWalker && hasFrostWalker(player)) return;
        // A solid block under the feet is the bed of shallow water, walked on as on any floor.
        if (MovementUtil.hasSolidBlockBelow(to)) return;

        double horizontal = getHorizontalDistance(from, to);

        // Player is moving horizontally while claiming ground in liquid
        if (horizontal > 0.08 && data.isOnGround() && (data.isInWater() || data.isInLava())) {
            flagWithBuffer(player, data,
                    String.format("jesus h=%.3f liquid=%s", horizontal, belowMat));
        }

        // Claiming ground while standing inside a liquid block
        if (MovementUtil.isInLiquid(to) && data.isOnGround() && !data.isSwimming()) {
            // This uses a lower speed bar than the first test, 0.05 against 0.08.
            if (horizontal > 0.05) {
                Block blockAt = to.getBlock();
                if (blockAt.getType() == Material.WATER || blockAt.getType() == Material.LAVA) {
                    flagWithBuffer(player, data, "walking on liquid surface");
                }
            }
        }
    }

    private boolean hasFrostWalker(Player player) {
        ItemStack boots = player.getInventory().getBoots();
        // Missing boots mean no Frost Walker.
        if (boots == null) return false;
        // Any level of the enchantment exempts the player.
        return boots.getEnchantmentLevel(Enchantment.FROST_WALKER) > 0;
    }
}
