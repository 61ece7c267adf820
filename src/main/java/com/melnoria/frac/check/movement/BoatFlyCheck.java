package com.melnoria.frac.check.movement;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.util.MovementUtil;

import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * BoatFly check.
 * Detects boats gaining vertical speed while in air
 * or being moved in mid-air.
 */
public class BoatFlyCheck extends MovementCheck {

    public BoatFlyCheck(FRAC plugin) {
        super(plugin, "BoatFly", null, 15.0, 2);
    }

    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        if (!enabled) return;

        // The tracked state and the live riding flag must both say riding, and only boats go on.
        if (!data.isInVehicle() || !player.isInsideVehicle()) return;
        Entity vehicle = player.getVehicle();
        if (!(vehicle instanceof Boat)) return;

        double maxBoatAscend = getConfigDouble("max-boat-ascend", 0.5);
        boolean checkAirBoat = getConfigBoolean("check-air-boat", true);
        double vy = getVerticalDistance(from, to);

        // Rising with a boat
        if (vy > maxBoatAscend && !MovementUtil.hasSolidBlockBelow(to)) {
            flagWithBuffer(player, data,
                    String.format("boat-fly vy=%.3f (max=%.3f)", vy, maxBoatAscend));
            // Returning keeps one move from also being counted by the mid-air rule below.
            return;
        }

        // Boat rising in mid-air (no solid block below)
        if (checkAirBoat && !MovementUtil.hasSolidBlockBelow(to) && to.getY() > from.getY()) {
            double dist = getHorizontalDistance(from, to);
            // Count the empty blocks directly below, up to 4
            int airBlocks = countAirBelow(to, 4);
            // With depth 4 the count is 0 to 4; three or more means at least three open blocks
            // under the boat, and the boat must also move over 0.1 horizontally.
            if (airBlocks >= 3 && dist > 0.1) {
                flagWithBuffer(player, data,
                        String.format("boat in air below=%d blocks, vy=%.3f", airBlocks, vy));
            }
        }
    }

    /**
     * Counts air blocks straight below loc, starting one block down and stopping at the first
     * other block (ground, or the water a boat floats on), so the result runs from 0 to depth.
     */
    private int countAirBelow(Location loc, int depth) {
        int count = 0;
        for (int i = 1; i <= depth; i++) {
            // Cloning keeps the caller's location unchanged, since Location.subtract changes the
            // object in place.
            if (loc.clone().subtract(0, i, 0).getBlock().getType().isAir()) {
                count++;
            } else break;
        }
        return count;
    }
}
