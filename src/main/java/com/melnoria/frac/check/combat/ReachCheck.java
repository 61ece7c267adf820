/*
 * For hits on living entities, measures the straight-line distance from the attacker's eye to the
 * nearest point of the target's bounding box. It flags through the buffered path when that
 * distance exceeds max-reach plus lag-tolerance and rewards otherwise. With a position history,
 * the distance becomes the smaller of the live value and the rewound result for the ping window.
 * When no rewound value comes back, the limit gets an extra margin of 0.35.
 */
package com.melnoria.frac.check.combat;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.CombatCheck;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.network.PositionHistory;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

public class ReachCheck extends CombatCheck {

    public ReachCheck(FRAC plugin) {
        super(plugin, "Reach", null, 10.0, 2);
    }

    @Override
    public void onAttack(Player player, PlayerData data, Entity target) {
        if (!enabled) return;
        if (!(target instanceof LivingEntity)) return;

        Location eyeLoc = player.getEyeLocation();
        BoundingBox targetBox = target.getBoundingBox();

        double maxReach = getConfigDouble("max-reach", 3.1);
        double lagTolerance = getConfigDouble("lag-tolerance", 0.1);

        // Ping is capped by lag-compensation.max-ping, 1000 by default. The capped value is both
        // the window passed to the history and the figure in the flag message.
        int ping = Math.min(data.getTransactionPing(),
                plugin.getConfigManager().getInt("lag-compensation.max-ping", 1000));

        double liveDistance = getDistanceToHitbox(eyeLoc, targetBox);
        double distance = liveDistance;
        PositionHistory history = plugin.getPacketManager() != null
                ? plugin.getPacketManager().getPositionHistory() : null;

        boolean rewound = false;
        if (history != null) {
            double rewoundDistance = history.minDistanceInPingWindow(target.getUniqueId(),
                    eyeLoc.getX(), eyeLoc.getY(), eyeLoc.getZ(), ping, Double.MAX_VALUE);
            // Double.MAX_VALUE is passed as the fallback, so receiving it back counts as no
            // rewound position and leaves rewound false.
            if (rewoundDistance < Double.MAX_VALUE) {
                distance = Math.min(liveDistance, rewoundDistance);
                rewound = true;
            }
        }

        // With the defaults the limit is 3.1 + 0.1 = 3.2 with rewind and 3.55 without. A distance
        // of 3.4 therefore flags when rewound and rewards when not.
        double effectiveMaxReach = maxReach + lagTolerance;
        if (!rewound) {
            effectiveMaxReach += 0.35;
        }

        if (distance > effectiveMaxReach) {
            flagWithBuffer(player, data, String.format("reach=%.2f (max=%.2f, ping=%dms, rewind=%s)",
                    distance, effectiveMaxReach, ping, rewound));
        } else {
            reward(data, 0.5);
        }
    }

    /**
     * Uses the same per-axis clamp as the closest-point search, so an eye inside the box gives a
     * distance of 0 and always rewards.
     */
    private double getDistanceToHitbox(Location point, BoundingBox box) {
        double x = point.getX();
        double y = point.getY();
        double z = point.getZ();

        double closestX = Math.max(box.getMinX(), Math.min(x, box.getMaxX()));
        double closestY = Math.max(box.getMinY(), Math.min(y, box.getMaxY()));
        double closestZ = Math.max(box.getMinZ(), Math.min(z, box.getMaxZ()));

        double dx = x - closestX;
        double dy = y - closestY;
        double dz = z - closestZ;

        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
