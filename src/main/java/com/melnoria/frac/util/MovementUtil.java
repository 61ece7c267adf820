package com.melnoria.frac.util;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Movement helpers that approximate vanilla Minecraft physics.
 */
public final class MovementUtil {

    public static final double GRAVITY = 0.08;
    public static final double DRAG = 0.98;
    public static final double AIR_FRICTION = 0.91;
    public static final double GROUND_FRICTION = 0.6;
    public static final double WATER_FRICTION = 0.8;
    public static final double LAVA_FRICTION = 0.5;
    public static final double JUMP_VELOCITY = 0.42;
    public static final double BASE_WALK_SPEED = 0.10;
    public static final double BASE_SPRINT_SPEED = 0.13;
    public static final double SNEAK_MODIFIER = 0.30;
    public static final double STEP_HEIGHT = 0.6;
    public static final double SWIM_SPEED = 0.02;
    public static final double CLIMB_SPEED = 0.15;

    private MovementUtil() {}

    /** Returns the player's expected movement speed given state modifiers. */
    public static double getExpectedHorizontalSpeed(Player player, boolean onGround, boolean sprinting,
                                                    boolean sneaking, int speedAmplifier, boolean ice) {
        double base = sprinting ? BASE_SPRINT_SPEED : BASE_WALK_SPEED;
        // Modifiers multiply in order: sneak, then Speed at 20% per level, then ice at 1.4.
        if (sneaking) base *= SNEAK_MODIFIER;
        if (speedAmplifier > 0) base *= 1.0 + (0.20 * speedAmplifier);
        if (ice) base *= 1.4;

        // Terminal speed under constant acceleration and friction:
        // max_speed = base * accel / (1 - friction). The base is the ground acceleration per tick;
        // in the air a player gets a fifth of it.
        double frictionActual = onGround ? 0.546 : AIR_FRICTION;
        double accel = onGround ? 1.0 : 0.2;
        double max = base * accel / (1 - frictionActual);
        // Add a 10% tolerance buffer.
        return max * 1.10;
    }

    /** Returns the expected next-tick velocity given current motion. */
    public static Vector predictNextVelocity(Vector current, boolean onGround, boolean inWater, boolean inLava, boolean jumping) {
        double x = current.getX();
        double y = current.getY();
        double z = current.getZ();

        // Vertical gravity application.
        if (!onGround) y -= GRAVITY;
        y *= DRAG;

        // Horizontal friction.
        double friction;
        // Water is checked first, so a player flagged as in both water and lava gets water
        // friction.
        if (inWater) friction = WATER_FRICTION;
        else if (inLava) friction = LAVA_FRICTION;
        else if (onGround) friction = 0.546;
        else friction = AIR_FRICTION;

        x *= friction;
        z *= friction;

        // Jumping from the ground sets the vertical velocity to the jump velocity.
        if (jumping && onGround) y = JUMP_VELOCITY;

        return new Vector(x, y, z);
    }

    /** Returns the player's effective jump height. */
    public static double getExpectedJumpHeight(int jumpBoostAmplifier) {
        double height = JUMP_VELOCITY;
        if (jumpBoostAmplifier > 0) {
            // E.g. amplifier 2 gives 0.42 + 0.2 = 0.62.
            height += 0.1 * jumpBoostAmplifier;
        }
        return height;
    }

    /** Returns the player's speed amplifier (0 if no Speed effect). */
    public static int getSpeedAmplifier(Player player) {
        PotionEffect eff = player.getPotionEffect(PotionEffectType.SPEED);
        return eff != null ? eff.getAmplifier() + 1 : 0;
    }

    /** Returns the player's jump boost amplifier (0 if no Jump Boost). */
    public static int getJumpBoostAmplifier(Player player) {
        PotionEffect eff = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        return eff != null ? eff.getAmplifier() + 1 : 0;
    }

    /** Returns the player's slowness amplifier (0 if no Slowness). */
    public static int getSlownessAmplifier(Player player) {
        PotionEffect eff = player.getPotionEffect(PotionEffectType.SLOWNESS);
        return eff != null ? eff.getAmplifier() + 1 : 0;
    }

    /** Returns true if the block at the location is water or lava. */
    public static boolean isInLiquid(Location location) {
        Block block = location.getBlock();
        return block.isLiquid() || block.getType() == Material.WATER || block.getType() == Material.LAVA;
    }

    /** Returns true if the location is on a climbable block (ladder/vine/scaffolding). */
    public static boolean isOnClimbable(Location location) {
        Material type = location.getBlock().getType();
        return type == Material.LADDER
                || type == Material.VINE
                || type == Material.TWISTING_VINES
                || type == Material.WEEPING_VINES
                || type == Material.TWISTING_VINES_PLANT
                || type == Material.WEEPING_VINES_PLANT
                || type == Material.CAVE_VINES
                || type == Material.CAVE_VINES_PLANT
                || type == Material.SCAFFOLDING;
    }

    /** Returns true if a block under the location is a real solid surface. */
    public static boolean hasSolidBlockBelow(Location location) {
        // Probes 0.1 below the feet, so a player standing exactly on a block top samples that
        // block rather than the air at feet level.
        Location below = location.clone().subtract(0, 0.1, 0);
        Block block = below.getBlock();
        return block.getType().isSolid();
    }

    /** Returns true if the player has partial coverage on a block edge. */
    public static boolean isOnBlockEdge(Location location) {
        double inset = 0.3;

        // Samples four diagonal points 0.3 blocks out from the centre and 0.1 below the feet.
        Location[] corners = {
                location.clone().add(inset, -0.1, inset),
                location.clone().add(inset, -0.1, -inset),
                location.clone().add(-inset, -0.1, inset),
                location.clone().add(-inset, -0.1, -inset)
        };

        int solidCount = 0;
        for (Location corner : corners) {
            if (corner.getBlock().getType().isSolid()) solidCount++;
        }

        // True only when some but not all corners are solid; zero or four solid corners both
        // return false.
        return solidCount > 0 && solidCount < 4;
    }

    /** Returns the relative friction coefficient for a block material. */
    public static double getBlockFriction(Material material) {
        if (material == Material.SLIME_BLOCK) return 0.8;
        if (material == Material.ICE || material == Material.PACKED_ICE
                || material == Material.BLUE_ICE || material == Material.FROSTED_ICE) return 0.98;
        if (material == Material.SOUL_SAND || material == Material.SOUL_SOIL) return 0.4;
        if (material == Material.HONEY_BLOCK) return 0.4;
        // Unlisted materials fall back to GROUND_FRICTION, 0.6.
        return GROUND_FRICTION;
    }

    /** Returns true if the block is a bouncy block (slime or bed). */
    public static boolean isBouncyBlock(Material material) {
        return material == Material.SLIME_BLOCK
                || material.name().endsWith("_BED");
    }

    /** Returns the horizontal distance between two points (X/Z only). */
    public static double horizontalDistance(Location from, Location to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Returns the 3D distance between two points. */
    public static double distance3D(Location from, Location to) {
        return from.distance(to);
    }

    /** Returns the squared horizontal distance (faster than sqrt). */
    public static double horizontalDistanceSquared(Location from, Location to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Compare this against a squared threshold to avoid the sqrt.
        return dx * dx + dz * dz;
    }

    /** Returns true if the distance moved exceeds three times the distance expected for the elapsed time. */
    public static boolean isPossibleLag(Location from, Location to, long timeDelta) {
        double moved = distance3D(from, to);
        // Allows one block per 50 ms and returns true past three times that; e.g. over 100 ms,
        // true above 6 blocks.
        double laggedMax = (timeDelta / 50.0) * 1.0;
        if (moved > laggedMax * 3.0) return true;
        return false;
    }
}
