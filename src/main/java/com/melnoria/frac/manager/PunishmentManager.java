/*
 * Runs configured console commands when a player's total violation level reaches the numeric keys
 * under punishments.commands, with each threshold firing at most once per player until resetPlayer
 * clears it. A per-player cooldown blocks all checking for a while after any threshold fires.
 * Placeholders are filled on the calling thread, and each command is dispatched through the
 * scheduler.
 */
package com.melnoria.frac.manager;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.data.PlayerData;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class PunishmentManager {

    private final FRAC plugin;
    private final Map<UUID, Long> lastPunishmentTime;
    /**
     * Thresholds already fired for each player; a key is only ever stored with true, so its
     * presence is what counts.
     */
    private final Map<UUID, Map<Integer, Boolean>> executedThresholds;

    public PunishmentManager(FRAC plugin) {
        this.plugin = plugin;
        this.lastPunishmentTime = new ConcurrentHashMap<>();
        this.executedThresholds = new ConcurrentHashMap<>();
    }

    public void checkPunishments(Player player, String checkName, double totalVL) {
        // With the default 1000 ms, a threshold fired at 5000 ms makes every call before 6000 ms
        // return at once.
        long globalCooldown = plugin.getConfigManager().getInt("punishments.global-cooldown", 1000);
        Long lastPunish = lastPunishmentTime.get(player.getUniqueId());
        long now = System.currentTimeMillis();

        if (lastPunish != null && (now - lastPunish) < globalCooldown) {
            return;
        }

        ConfigurationSection commandsSection = plugin.getConfigManager().getConfig().getConfigurationSection("punishments.commands");
        if (commandsSection == null) return;

        Map<Integer, Boolean> playerThresholds = executedThresholds.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>());

        // The cooldown is checked once before this loop, so several thresholds can fire in one
        // call: a total of 25 with keys 10 and 20 runs both command lists.
        for (String thresholdStr : commandsSection.getKeys(false)) {
            try {
                // Keys that are not integers are logged and skipped, and this repeats on every
                // call.
                int threshold = Integer.parseInt(thresholdStr);

                if (playerThresholds.getOrDefault(threshold, false)) {
                    continue;
                }

                // The comparison is inclusive, so a total exactly equal to the key fires it.
                if (totalVL >= threshold) {
                    List<String> commands = commandsSection.getStringList(thresholdStr);
                    executeCommands(player, checkName, totalVL, commands);

                    playerThresholds.put(threshold, true);
                    lastPunishmentTime.put(player.getUniqueId(), now);
                }
            } catch (NumberFormatException e) {
                plugin.getLogger().warning("Invalid punishment threshold: " + thresholdStr);
            }
        }
    }

    private void executeCommands(Player player, String checkName, double vl, List<String> commands) {
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        // Ping becomes 0 when the player has no PlayerData.
        int ping = data != null ? data.getTransactionPing() : 0;
        double tps = getTps();

        for (String command : commands) {
            // VL and TPS are formatted to one decimal, so 12.345 becomes "12.3".
            String parsedCommand = command
                    .replace("%player%", player.getName())
                    .replace("%check%", checkName)
                    .replace("%vl%", String.format("%.1f", vl))
                    .replace("%ping%", String.valueOf(ping))
                    .replace("%tps%", String.format("%.1f", tps));

            // Each command is its own task and is run as the console sender.
            plugin.getSchedulerManager().runTask(() -> {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsedCommand);
            });
        }
    }

    public void kickPlayer(Player player, String checkName) {
        String kickMessage = plugin.getMessageManager().get("kick-message", "%check%", checkName);
        plugin.getSchedulerManager().runTask(() -> {
            player.kickPlayer(kickMessage);
        });
    }

    public void resetPlayer(UUID uuid) {
        executedThresholds.remove(uuid);
        lastPunishmentTime.remove(uuid);
    }

    /**
     * getTPS is not part of every server API, so a NoSuchMethodError falls back to 20.0; otherwise
     * the first value of the returned array is used.
     */
    private double getTps() {
        try {
            return Bukkit.getServer().getTPS()[0];
        } catch (NoSuchMethodError e) {
            return 20.0;
        }
    }
}
