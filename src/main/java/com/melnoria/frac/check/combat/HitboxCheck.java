/*
 * For hits on living entities, measures the angle between the attacker's look direction and the
 * direction from the eye to the nearest point of the target's bounding box, grown by
 * hitbox-expansion. It flags through the buffered path above max-angle-deviation and rewards
 * otherwise. When the packet manager exposes a position history, the angle used is the one
 * returned by minAngleInPingWindow. That call receives the live angle as its last argument and the
 * capped transaction ping as the window.
 */
package com.melnoria.frac.check.combat;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.CombatCheck;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.network.PositionHistory;
import com.melnoria.frac.util.MathUtil;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class HitboxCheck extends CombatCheck {

    public HitboxCheck(FRAC plugin) {
        super(plugin, "Hitbox", null, 8.0, 3);
    }

    @Override
    public void onAttack(Player player, PlayerData data, Entity target) {
        if (!enabled) return;
        if (!(target instanceof LivingEntity)) return;

        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection().normalize();

        BoundingBox box = target.getBoundingBox()
                .expand(getConfigDouble("hitbox-expansion", 0.1));

        // Lag compensation: transaction ping, capped at the configured maximum,
        // selects the window of past target positions checked below.
        int ping = Math.min(data.getTransactionPing(),
                plugin.getConfigManager().getInt("lag-compensation.max-ping", 1000));

        Vector toTarget = getVectorToClosestPoint(eye, box);
        // An eye inside the box is its own closest point, which gives a zero vector with no
        // direction to normalize, so that case returns early with a reward.
        if (toTarget.lengthSquared() < 1e-6) {
            // Eye is inside the hitbox - unambiguous
            reward(data, 0.25);
            return;
        }

        toTarget.normalize();

        // Clamping keeps acos defined when floating error pushes the dot product of two unit
        // vectors just past ±1. There acos would give NaN, and a NaN compared with maxAngle is
        // false, so the hit would reward.
        double dot = MathUtil.clamp(look.dot(toTarget), -1.0, 1.0);
        double angleDeg = Math.toDegrees(Math.acos(dot));

        PositionHistory history = plugin.getPacketManager() != null
                ? plugin.getPacketManager().getPositionHistory() : null;

        if (history != null) {
            angleDeg = history.minAngleInPingWindow(target.getUniqueId(),
                    eye.getX(), eye.getY(), eye.getZ(),
                    look.getX(), look.getY(), look.getZ(),
                    ping, angleDeg);
        }

        double maxAngle = getConfigDouble("max-angle-deviation", 10.0);

        if (angleDeg > maxAngle) {
            flagWithBuffer(player, data, String.format("angle=%.1f° (max=%.1f°, ping=%dms)",
                    angleDeg, maxAngle, ping));
        } else {
            reward(data, 0.5);
        }
    }

    /**
     * Each eye coordinate is clamped into the box's range on its own axis, which yields the box's
     * nearest point; e.g. eye x 5 against a box from 0 to 1 gives closestX 1 and a component of
     * -4, pointing from the eye toward the box.
     */
    private Vector getVectorToClosestPoint(Location point, BoundingBox box) {
        double x = point.getX();
        double y = point.getY();
        double z = point.getZ();

        double closestX = Math.max(box.getMinX(), Math.min(x, box.getMaxX()));
        double closestY = Math.max(box.getMinY(), Math.min(y, box.getMaxY()));
        double closestZ = Math.max(box.getMinZ(), Math.min(z, box.getMaxZ()));

        return new Vector(closestX - x, closestY - y, closestZ - z);
    }
}
