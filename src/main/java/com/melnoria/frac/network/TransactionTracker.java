/*
 * Gives each player rising 16-bit transaction ids and keeps the time each one was issued until a
 * reply confirms it or it times out. nextId issues and records an id, confirm drops it,
 * purgeTimedOut drops entries older than the configured timeout, and clear forgets the player.
 * Both maps are ConcurrentHashMaps.
 */
package com.melnoria.frac.network;

import com.melnoria.frac.FRAC;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TransactionTracker {

    private final FRAC plugin;
    /**
     * Next id to hand out per player, starting at 1.
     */
    private final Map<UUID, AtomicInteger> counters = new ConcurrentHashMap<>();
    /**
     * Issued but unconfirmed ids per player, mapped to the time they were issued.
     */
    private final Map<UUID, Map<Short, Long>> pending = new ConcurrentHashMap<>();

    public TransactionTracker(FRAC plugin) {
        this.plugin = plugin;
    }

    public short nextId(UUID uuid) {
        AtomicInteger c = counters.computeIfAbsent(uuid, k -> new AtomicInteger(1));
        int next = c.getAndIncrement();
        // Ids stay within 1..32767: when the counter passes the maximum it is set to 2 and this
        // call returns 1, so 0 and negative ids are never issued.
        if (next > Short.MAX_VALUE) {
            c.set(2);
            next = 1;
        }
        short id = (short) next;
        // Reissuing an id after wraparound overwrites any older pending entry with the same id.
        pending.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>()).put(id, System.currentTimeMillis());
        return id;
    }

    public void confirm(UUID uuid, short id) {
        Map<Short, Long> map = pending.get(uuid);
        if (map != null) {
            // A reply for an unknown or already purged id changes nothing.
            map.remove(id);
        }
    }

    public void clear(UUID uuid) {
        counters.remove(uuid);
        pending.remove(uuid);
    }

    public int pendingCount(UUID uuid) {
        Map<Short, Long> map = pending.get(uuid);
        return map == null ? 0 : map.size();
    }

    public void purgeTimedOut() {
        long timeout = plugin.getConfigManager().getInt("lag-compensation.transaction-timeout", 5000);
        long now = System.currentTimeMillis();
        // With the default 5000 ms, an id issued at 1000 and checked at 6500 is 5500 ms old and
        // gets removed; per-player maps that end up empty are kept.
        pending.forEach((uuid, map) -> map.entrySet().removeIf(e -> (now - e.getValue()) > timeout));
    }
}
