package com.melnoria.frac.check.movement;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.MovementCheck;
import com.melnoria.frac.data.PlayerData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/**
 * Phase check.
 * Detects moving through solid blocks (NoClip).
 * Uses multi-point checks across the player's bounding box.
 */
public class PhaseCheck extends MovementCheck {

    public PhaseCheck(FRAC plugin) {
        super(plugin, "Phase", null, 15.0, 1);
    }

    @Override
    public void onMove(Player player, PlayerData data, Location from, Location to) {
        if (!enabled) return;

        if (isInsignificantMovement(from, to)) return;
        // Riding and gliding moves are not sampled.
        if (player.isInsideVehicle() || data.isGliding()) return;

        double minPhaseDistance = getConfigDouble("min-phase-distance", 0.1);
        boolean checkVertical = getConfigBoolean("check-vertical", true);

        // Check multiple points across the player bounding box
        double intersectionDepth = getSolidIntersectionDepth(to);

        // At the default 0.1 any sample inside a block is enough to reach the flag.
        if (intersectionDepth < minPhaseDistance) return;

        // Additional vertical check
        double vy = Math.abs(getVerticalDistance(from, to));
        // With check-vertical off, moves with more than 0.05 vertical movement are skipped.
        if (!checkVertical && vy > 0.05) return;

        flagWithBuffer(player, data,
                String.format("phase depth=%.3f from(%.1f,%.1f,%.1f) to(%.1f,%.1f,%.1f)",
                        intersectionDepth,
                        from.getX(), from.getY(), from.getZ(),
                        to.getX(),   to.getY(),   to.getZ()));
    }

    /**
     * Returns the maximum depth of solid block intersection around the player's feet and body.
     * Samples a 3x3 grid of points at feet, body and head level.
     */
    private double getSolidIntersectionDepth(Location loc) {
        double half = 0.3;
        double maxDepth = 0;

        // Samples 27 points: x and z at -0.3, 0 and 0.3, y at 0, 0.9 and 1.8 above the feet.
        for (double x = -half; x <= half; x += half) {
            for (double y = 0; y <= 1.8; y += 0.9) {
                for (double z = -half; z <= half; z += half) {
                    Location point = loc.clone().add(x, y, z);
                    Block block = point.getBlock();
                    Material mat = block.getType();
                    // A sample counts only strictly inside the block's collision shape, so a point
                    // on a face the box just touches (a wall beside it, the top of a slab or stair
                    // underfoot) does not.
                    double px = point.getX() - block.getX(), py = point.getY() - block.getY();
                    double pz = point.getZ() - block.getZ();
                    if (mat.isSolid() && !mat.isAir()
                            && block.getCollisionShape().overlaps(new BoundingBox(px, py, pz, px, py, pz))) {
                        // Rough depth estimate based on the sample's x offset
                        double depth = half - Math.abs(x) + 0.1;
                        maxDepth = Math.max(maxDepth, depth);
                    }
                }
            }
        }
        return maxDepth;
    }
}
