/*
 * Stores per-player, per-check violation levels in nested concurrent maps, creating entries on
 * first violation. addViolation and decayAll are synchronized on the manager, and the periodic
 * decayAll lowers every level, then removes checks at or below the minimum and players left with
 * no checks. The other methods read and remove without that lock and see whatever the maps hold at
 * the time.
 */
package com.melnoria.frac.manager;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.data.ViolationData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ViolationManager {

    private final FRAC plugin;
    /**
     * Outer key is the player, inner key is the check name.
     */
    private final Map<UUID, Map<String, ViolationData>> violations;

    public ViolationManager(FRAC plugin) {
        this.plugin = plugin;
        this.violations = new ConcurrentHashMap<>();
    }

    /**
     * Synchronized with decayAll, so the decay task cannot remove the entry or the player's map
     * between the lookup and the increment.
     */
    public synchronized double addViolation(UUID playerUUID, String checkName, double amount) {
        Map<String, ViolationData> playerViolations = violations.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>());

        ViolationData data = playerViolations.computeIfAbsent(checkName, k -> new ViolationData(checkName));
        data.addViolation(amount);

        // Returns this check's level after the add, not the player's total.
        return data.getViolationLevel();
    }

    public double getViolationLevel(UUID playerUUID, String checkName) {
        Map<String, ViolationData> playerViolations = violations.get(playerUUID);
        if (playerViolations == null) {
            return 0.0;
        }

        ViolationData data = playerViolations.get(checkName);
        return data != null ? data.getViolationLevel() : 0.0;
    }

    public Map<String, ViolationData> getPlayerViolations(UUID playerUUID) {
        // An unknown player gets a fresh empty map that is not stored, so anything put into it is
        // not tracked.
        return violations.getOrDefault(playerUUID, new ConcurrentHashMap<>());
    }

    public double getTotalViolationLevel(UUID playerUUID) {
        Map<String, ViolationData> playerViolations = violations.get(playerUUID);
        if (playerViolations == null) {
            return 0.0;
        }

        return playerViolations.values().stream()
                .mapToDouble(ViolationData::getViolationLevel)
                .sum();
    }

    public synchronized void decayAll() {
        // Defaults are a decay of 1.0 per run and a floor of 0.0.
        double decayAmount = plugin.getConfigManager().getDouble("violations.decay-amount", 1.0);
        double minVL = plugin.getConfigManager().getDouble("violations.min-vl", 0.0);

        violations.forEach((uuid, playerViolations) -> {
            playerViolations.values().forEach(data -> data.decay(decayAmount, minVL));

            // Entries at or below the floor after decaying are dropped, so with the default floor
            // a check whose level has reached 0.0 disappears.
            playerViolations.entrySet().removeIf(e -> e.getValue().getViolationLevel() <= minVL);
        });

        // Runs after the inner clean-up so that players whose checks were all removed above are
        // dropped too.
        violations.entrySet().removeIf(e -> e.getValue().isEmpty());
    }

    public void resetPlayer(UUID playerUUID) {
        violations.remove(playerUUID);
    }

    public void resetCheck(UUID playerUUID, String checkName) {
        Map<String, ViolationData> playerViolations = violations.get(playerUUID);
        if (playerViolations != null) {
            playerViolations.remove(checkName);
        }
    }

    public void clearAll() {
        violations.clear();
    }

    public int getTrackedPlayerCount() {
        return violations.size();
    }

    /**
     * Counts tracked check entries across all players, not the sum of their levels.
     */
    public int getTotalViolationCount() {
        return violations.values().stream()
                .mapToInt(Map::size)
                .sum();
    }
}
