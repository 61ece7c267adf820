/*
 * Checks airborne survival and adventure players for hovering, too fast a rise and too slow a
 * fall, skipping states that change vertical physics (gliding, vehicles, flight, riptide, water,
 * climbing, cobweb). A grounded move rewards 0.5 and ends the check. Hovering returns right after
 * flagging, so it is never also counted as a slow fall.
 */
package com.melnoria.frac.check.movement;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class FlySurvival extends MovementCheck {

    public FlySurvival(FRAC plugin) {
        super(plugin, "Fly", "survival", 15.0, 3);
    }

    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        if (!enabled) return;
        if (isInsignificantMovement(from, to)) return;

        // Only check survival/adventure
        if (player.getGameMode() != GameMode.SURVIVAL
                && player.getGameMode() != GameMode.ADVENTURE) return;

        // Skip exempted states
        if (data.isGliding() || data.isInVehicle() || data.isFlying() || data.isRiptiding()) return;
        if (data.isInWater() || data.isClimbing() || data.isInCobweb()) return;

        // The default 0.42 matches the upward speed of a normal jump.
        double maxAscend = getConfigDouble("max-ascend", 0.42);
        int maxAirTicks = getConfigInt("max-air-ticks", 80);
        double minFallSpeed = getConfigDouble("min-fall-speed", 0.005);

        boolean onGround = data.isOnGround();

        if (onGround) {
            // Grounded detection — reward legit behavior
            reward(data, 0.5);
            return;
        }

        double vy = data.getVerticalSpeed();
        int airTicks = data.getAirTicks();

        // Check 1: Hovering — airborne for too long with near-zero movement
        if (airTicks > maxAirTicks && Math.abs(vy) < minFallSpeed) {
            // With the defaults this means more than 80 ticks in the air while |vy| stays under
            // 0.005.
            flagWithBuffer(player, data,
                    String.format("hover airTicks=%d, vy=%.4f", airTicks, vy));
            return;
        }

        // Check 2: Unnatural ascend — speed above vanilla jump height
        if (vy > maxAscend && airTicks > 2 && !player.isInsideVehicle()) {
            flagWithBuffer(player, data,
                    String.format("ascend vy=%.3f (max=%.3f), air=%d", vy, maxAscend, airTicks));
        }

        // Check 3: Slow fall — falling too slowly
        if (airTicks > 10 && vy > -minFallSpeed && vy < 0 && data.getFallDistance() > 2.0) {
            flagWithBuffer(player, data,
                    String.format("slow-fall vy=%.4f, fall=%.2f", vy, data.getFallDistance()));
        } else if (vy < -minFallSpeed) {
            reward(data, 0.1);
        }
    }
}
