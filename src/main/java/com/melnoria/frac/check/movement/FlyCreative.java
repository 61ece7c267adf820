/*
 * Flags moves outside creative and spectator mode where the tracked data says the player is flying
 * without server permission to fly, or where the player has been airborne for over 40 ticks with
 * almost no vertical speed. All three Fly classes pass "Fly" to the base check and tell themselves
 * apart only by the second string.
 */
package com.melnoria.frac.check.movement;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class FlyCreative extends MovementCheck {

    public FlyCreative(FRAC plugin) {
        super(plugin, "Fly", "creative", 20.0, 2);
    }

    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        if (!enabled) return;
        if (isInsignificantMovement(from, to)) return;

        if (player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR) return;

        // A player the server allows to fly and who is actually flying has a legitimate reason to
        // hover.
        if (player.getAllowFlight() && player.isFlying()) return;

        if (data.isGliding() || data.isInVehicle()) return;

        // The flying state comes from the tracked data, but the server's allowFlight decides
        // whether it counts, so flight that the server grants is never flagged here.
        boolean isFlying = data.isFlying() && !player.getAllowFlight();
        if (isFlying) {
            flagWithBuffer(player, data, "flying=true without allowFlight");
            return;
        }

        // Airborne for too long with near-zero vertical speed
        if (!data.isOnGround() && data.getAirTicks() > 40) {
            double vy = data.getVerticalSpeed();
            // For example, 41 air ticks at vy=0.001 flags, while a normal fall of vy=-0.08 does
            // not; water and climbables can hold a player still legitimately.
            if (Math.abs(vy) < 0.002 && !data.isInWater() && !data.isClimbing()) {
                flagWithBuffer(player, data,
                        String.format("levitation air=%d, vy=%.5f", data.getAirTicks(), vy));
            }
        }
    }
}
