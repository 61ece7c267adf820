package com.melnoria.frac.network;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Short-lived per-entity position history. Distance and angle queries take the
 * best value over the samples recorded around the moment a given ping ago.
 */
public final class PositionHistory {

    /** Maximum samples kept per entity. */
    public static final int MAX_SAMPLES = 40;

    /** Half-width of the time window around the ping-shifted moment. */
    public static final long REWIND_WINDOW_MS = 150L;

    /** One receive-time transform snapshot. {@code y} is feet level. */
    public static final class Sample {
        /**
         * Set by record from System.currentTimeMillis, which is the time compared against the
         * rewind window.
         */
        public final long timeMs;
        public final short transactionId;
        public final double x, y, z;

        public Sample(long timeMs, short transactionId, double x, double y, double z) {
            this.timeMs = timeMs;
            this.transactionId = transactionId;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * ArrayDeque is not thread-safe. Every read and write of a deque therefore synchronizes on
     * that deque.
     */
    private final Map<UUID, Deque<Sample>> samples = new ConcurrentHashMap<>();

    /** Record a target transform, dropping the oldest samples beyond the cap. */
    public void record(UUID entityId, short transactionId, double x, double y, double z) {
        if (entityId == null) return;
        // The cap is enforced under the lock, so a deque never holds more than MAX_SAMPLES entries
        // after a record call.
        Deque<Sample> deque = samples.computeIfAbsent(entityId, k -> new ArrayDeque<>(MAX_SAMPLES));
        synchronized (deque) {
            deque.addLast(new Sample(System.currentTimeMillis(), transactionId, x, y, z));
            while (deque.size() > MAX_SAMPLES) deque.removeFirst();
        }
    }

    /**
     * Minimal eye-to-target distance over every sample inside the window
     * centered on {@code creditedLagMs} ago. When no sample lies in-window,
     * the live distance is returned.
     *
     * @param liveDistance   freshly measured distance, returned on a miss
     */
    public double minDistanceInPingWindow(UUID entityId, double eyeX, double eyeY, double eyeZ,
                                          int creditedLagMs, double liveDistance) {
        Deque<Sample> deque = samples.get(entityId);
        if (deque == null || deque.isEmpty()) return liveDistance;
        // Negative lag is treated as zero. For example, with now 10,000 and lag 100, the target is
        // 9,900 and samples from 9,750 to 10,050 count.
        long target = System.currentTimeMillis() - Math.max(0, creditedLagMs);
        double best = Double.MAX_VALUE;
        boolean any = false;
        synchronized (deque) {
            for (Sample s : deque) {
                if (Math.abs(s.timeMs - target) > REWIND_WINDOW_MS) continue;
                any = true;
                // Measuring to a point 0.9 above the feet gives the distance to the body center
                // rather than to the ground.
                double cy = s.y + 0.9; // feet to body center
                double dx = eyeX - s.x, dy = eyeY - cy, dz = eyeZ - s.z;
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (d < best) best = d;
            }
        }
        return any ? best : liveDistance;
    }

    /**
     * Minimum-angle (degrees) equivalent of {@link #minDistanceInPingWindow}
     * between the look vector and the target. Returns the live angle on a
     * history miss.
     */
    public double minAngleInPingWindow(UUID entityId, double eyeX, double eyeY, double eyeZ,
                                       double lookX, double lookY, double lookZ,
                                       int creditedLagMs, double liveAngle) {
        Deque<Sample> deque = samples.get(entityId);
        if (deque == null || deque.isEmpty()) return liveAngle;
        long target = System.currentTimeMillis() - Math.max(0, creditedLagMs);
        double best = Double.MAX_VALUE;
        boolean any = false;
        double len = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
        // A near-zero look vector has no direction, so the live angle is returned.
        if (len < 1.0e-8) return liveAngle;
        synchronized (deque) {
            for (Sample s : deque) {
                if (Math.abs(s.timeMs - target) > REWIND_WINDOW_MS) continue;
                double cy = s.y + 0.9;
                // The vector points from the eye to the target so that it shares the look vector's
                // sense.
                double dx = s.x - eyeX, dy = cy - eyeY, dz = s.z - eyeZ;
                double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A target at the eye position counts as perfectly aimed, which ends the search
                // immediately.
                if (l < 1.0e-8) return 0.0;
                double dot = (lookX * dx + lookY * dy + lookZ * dz) / (len * l);
                // Rounding can push the cosine just outside [-1, 1], where acos would return NaN.
                dot = Math.max(-1.0, Math.min(1.0, dot));
                double a = Math.toDegrees(Math.acos(dot));
                any = true;
                if (a < best) best = a;
            }
        }
        return any ? best : liveAngle;
    }

    /** Drop an entity's history. */
    public void clear(UUID entityId) {
        if (entityId != null) samples.remove(entityId);
    }

    /** Number of entities with recorded history. */
    public int trackedEntities() {
        return samples.size();
    }
}
