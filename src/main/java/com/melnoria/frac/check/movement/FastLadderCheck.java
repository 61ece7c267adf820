package com.melnoria.frac.check.movement;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.util.MovementUtil;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * FastLadder check.
 * Detects climbing ladders/vines at abnormal speed.
 */
public class FastLadderCheck extends MovementCheck {

    public FastLadderCheck(FRAC plugin) {
        super(plugin, "FastLadder", null, 8.0, 3);
    }

    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        if (!enabled) return;

        if (isInsignificantMovement(from, to)) return;
        // Runs when either the tracked climbing state or the block at the destination is
        // climbable.
        if (!data.isClimbing() && !MovementUtil.isOnClimbable(to)) return;

        double maxClimbSpeed = getConfigDouble("max-climb-speed", 0.15);
        // Absolute value, so sliding down faster than the limit is flagged like climbing up.
        double vy = Math.abs(getVerticalDistance(from, to));
        // A jump from the ground rises faster than climbing until gravity slows it, so a rising
        // move may keep what is left of the jump velocity after the ticks in the air so far.
        if (getVerticalDistance(from, to) > 0) {
            double jump = MovementUtil.getExpectedJumpHeight(MovementUtil.getJumpBoostAmplifier(player));
            for (int i = 1; i < data.getAirTicks() && jump > maxClimbSpeed; i++) {
                jump = (jump - MovementUtil.GRAVITY) * MovementUtil.DRAG;
            }
            maxClimbSpeed = Math.max(maxClimbSpeed, jump);
        }

        if (vy > maxClimbSpeed) {
            flagWithBuffer(player, data,
                    String.format("climb vy=%.4f (max=%.4f)", vy, maxClimbSpeed));
        } else {
            // Each move within the limit earns back 0.1.
            reward(data, 0.1);
        }
    }
}
