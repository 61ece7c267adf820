package com.melnoria.frac.prediction;

import com.melnoria.frac.util.MovementUtil;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/**
 * Predicts future player motion and movement limits from simple tick-based
 * physics approximations.
 */
public final class MotionPredictor {

    private MotionPredictor() {}

    /** Predicts horizontal position after `ticks` ticks, decaying the velocity by air friction each tick. */
    public static Location predictHorizontal(Location base, Vector velocity, int ticks) {
        // Null input or non-positive ticks returns base itself rather than a new Location, so a
        // caller that mutates the result mutates its input.
        if (base == null || velocity == null || ticks <= 0) return base;
        double vx = velocity.getX();
        double vz = velocity.getZ();
        double x = base.getX();
        double z = base.getZ();
        // Position advances before drag is applied, so the first tick moves by the full velocity;
        // e.g. vx 1.0 over 2 ticks moves 1.0 + 0.91 = 1.91.
        for (int i = 0; i < ticks; i++) {
            x += vx;
            z += vz;
            vx *= MovementUtil.AIR_FRICTION;
            vz *= MovementUtil.AIR_FRICTION;
        }
        return new Location(base.getWorld(), x, base.getY(), z, base.getYaw(), base.getPitch());
    }

    /** Predicts vertical position with gravity integration. */
    public static double predictVertical(double y, double vy, int ticks, boolean onGround) {
        if (ticks <= 0) return y;
        double currentVy = vy;
        double currentY = y;
        for (int i = 0; i < ticks; i++) {
            // On the ground, a downward velocity stops the loop at once, so Y keeps its last value
            // instead of sinking below the surface.
            if (onGround && currentVy < 0) { currentVy = 0.0; break; }
            currentY += currentVy;
            // Gravity is subtracted before drag, the same order as
            // MovementUtil.predictNextVelocity.
            currentVy -= MovementUtil.GRAVITY;
            currentVy *= MovementUtil.DRAG;
        }
        return currentY;
    }

    /** Composite forecast of where the player will be after `ticks` ticks. */
    public static Location predictLocation(Location base, Vector velocity, int ticks, boolean onGround) {
        if (base == null || velocity == null) return base;
        Location h = predictHorizontal(base, velocity, ticks);
        double vy = predictVertical(base.getY(), velocity.getY(), ticks, onGround);
        h.setY(vy);
        return h;
    }

    /** Returns the ticks-of-latency budget implied by the player's current ping. */
    public static int pingToTicks(int pingMs) {
        if (pingMs <= 0) return 0;
        // Rounds up to whole 50 ms ticks; e.g. 120 ms gives ceil(2.4) = 3 ticks.
        return Math.max(0, (int) Math.ceil(pingMs / 50.0));
    }

    /** Returns the maximum horizontal distance a player can cover in `ticks` ticks at `blocksPerTick`. */
    public static double maxHorizontalTravel(int ticks, double blocksPerTick) {
        if (ticks <= 0 || blocksPerTick <= 0) return 0.0;
        double total = 0.0;
        double vel = blocksPerTick;
        for (int i = 0; i < ticks; i++) {
            // Geometric sum under air friction; e.g. 2 ticks at 0.3 gives 0.3 + 0.273 = 0.573.
            total += vel;
            vel *= MovementUtil.AIR_FRICTION;
        }
        return total;
    }

    /** Estimates the next-tick velocity from the current one. */
    public static Vector predict(Vector current, boolean onGround, boolean inWater, boolean inLava, boolean jumping) {
        return MovementUtil.predictNextVelocity(current, onGround, inWater, inLava, jumping);
    }

    /**
     * Computes the maximum allowed horizontal delta per tick given
     * the player's modifiers.
     */
    public static double maxHorizontalDelta(boolean onGround, boolean sprinting, boolean sneaking,
                                            int speedAmplifier, boolean onIce, double lagMultiplier) {
        double base = sprinting ? 0.36 : 0.26;
        // Airborne walking gets a larger allowance than ground walking, while sprinting stays at
        // 0.36 either way.
        if (!onGround) base = sprinting ? 0.36 : 0.30;
        if (sneaking) base *= MovementUtil.SNEAK_MODIFIER;
        // Each amplifier level adds 20%; e.g. amplifier 2 scales by 1.4.
        if (speedAmplifier > 0) base *= 1.0 + 0.2 * speedAmplifier;
        if (onIce) base *= 2.5;
        // The final 1.15 adds a 15% margin on top of lagMultiplier.
        return base * lagMultiplier * 1.15;
    }

    /**
     * Returns the horizontal distance between the observed delta and
     * the predicted vector.
     */
    public static double horizontalError(Vector actual, Vector predicted) {
        double dx = actual.getX() - predicted.getX();
        double dz = actual.getZ() - predicted.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Timer balance update. Returns the new balance units.
     *
     * @param balance        previous balance.
     * @param packetsInBatch number of ticks observed in the current batch.
     * @param timeElapsedMs  milliseconds elapsed since the last update call.
     * @param decayPerTick   decay fraction applied to the balance on each call.
     */
    public static double updateTimerBalance(double balance, int packetsInBatch, long timeElapsedMs, double decayPerTick) {
        // The 0.001 floor keeps expected ticks positive when no time has passed. Each 50 ms counts
        // as one expected tick, so 3 packets in 100 ms adds +1 before decay.
        double expectedTicks = Math.max(0.001, timeElapsedMs / 50.0);
        double observedTicks = packetsInBatch;
        double added = observedTicks - expectedTicks;
        balance += added;
        return balance * (1.0 - decayPerTick);
    }
}
