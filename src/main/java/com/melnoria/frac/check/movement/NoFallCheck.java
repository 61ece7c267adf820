package com.melnoria.frac.check.movement;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * NoFall check.
 * Detects players not taking fall damage when falling from height.
 */
public class NoFallCheck extends MovementCheck {

    public NoFallCheck(FRAC plugin) {
        super(plugin, "NoFall", null, 10.0, 2);
    }

    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        if (!enabled) return;
        if (isInsignificantMovement(from, to)) return;

        double bufferDistance = getConfigDouble("buffer-distance", 3.0);
        boolean checkGroundSpoof = getConfigBoolean("check-ground-spoof", true);

        // With ground-spoof checking off this check does nothing at all.
        if (!checkGroundSpoof) return;

        // The player claims to be on ground after being airborne with a high fall distance
        if (data.isOnGround() && !data.wasOnGround() && data.getFallDistance() > bufferDistance) {
            // The server deals fall damage for an honest landing as it handles this move, so only
            // a landing that has taken no damage a tick later is flagged.
            long landed = System.currentTimeMillis();
            String info = String.format("ground-spoof fall=%.2f blocks", data.getFallDistance());
            plugin.getSchedulerManager().runTaskLater(() -> {
                if (data.getLastDamageTime() < landed) flagWithBuffer(player, data, info);
            }, 1L);
            // Returning keeps one landing from being flagged twice.
            return;
        }

        // Large fall distance while claiming onGround
        if (data.isOnGround() && data.getFallDistance() > bufferDistance + 2) {
            // If they're still moving downward significantly while claiming onGround, it's suspicious
            double vy = getVerticalDistance(from, to);
            if (vy < -0.5) {
                flagWithBuffer(player, data,
                        String.format("nofall fall=%.2f while moving down", data.getFallDistance()));
            }
        }
    }
}
