package com.melnoria.frac.check.movement;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.util.MovementUtil;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * ElytraFly check.
 * Detects abnormal speed and acceleration while gliding with Elytra.
 */
public class ElytraFlyCheck extends MovementCheck {

    public ElytraFlyCheck(FRAC plugin) {
        super(plugin, "ElytraFly", null, 10.0, 3);
    }

    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        if (!enabled) return;

        // Either the tracked or the live gliding flag is enough to run the check.
        if (!data.isGliding() && !player.isGliding()) return;

        double maxSpeed = getConfigDouble("max-speed", 3.0);
        double maxAccel = getConfigDouble("max-acceleration", 0.5);
        boolean checkNoBoost = getConfigBoolean("check-no-boost-speed", true);
        double noBoostMax = getConfigDouble("no-boost-max-speed", 1.5);

        double speed = MovementUtil.horizontalDistance(from, to);
        // The total includes vertical movement, so steep dives meet the same max-speed cap as flat
        // flight.
        double total = from.distance(to);

        // Speed cap
        if (speed > maxSpeed || total > maxSpeed) {
            flagWithBuffer(player, data,
                    String.format("elytra speed=%.3f (max=%.2f)", total, maxSpeed));
            return;
        }

        // Acceleration check
        double lastH = data.getLastHorizontalSpeed();
        // Compares with the previous move's horizontal speed, so slowing down counts the same as
        // speeding up, e.g. 0.9 after 0.3 gives 0.6, over the default 0.5.
        double accel = Math.abs(speed - lastH);
        // Moves of 0.5 or less never count as acceleration.
        if (accel > maxAccel && speed > 0.5) {
            flagWithBuffer(player, data,
                    String.format("elytra accel=%.3f (max=%.2f)", accel, maxAccel));
            return;
        }

        // No-boost speed: fast gliding long after the elytra toggle with little vertical movement
        if (checkNoBoost && speed > noBoostMax) {
            long timeSinceToggle = System.currentTimeMillis() - data.getLastElytraToggle();
            // Only a toggle more than 3000 ms ago counts as no recent boost, and vertical speed
            // must also stay under 0.2 either way.
            boolean noRecentBoost = timeSinceToggle > 3000;
            if (Math.abs(data.getVerticalSpeed()) < 0.2 && noRecentBoost) {
                flagWithBuffer(player, data,
                        String.format("no-boost speed=%.3f (max=%.2f)", speed, noBoostMax));
            }
        } else {
            // Reward only when the no-boost rule is off or speed is at most no-boost-max-speed; a
            // fast move that is not flagged earns nothing.
            reward(data, 0.1);
        }
    }
}
