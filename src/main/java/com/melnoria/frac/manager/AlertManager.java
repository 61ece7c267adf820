package com.melnoria.frac.manager;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.data.PlayerData;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Routes violation alerts to staff, rate-limited per player and check, and passes each alert that
 * gets through to the log manager.
 */
public class AlertManager {
    
    private final FRAC plugin;
    
    /** Staff who turned their alerts off; everyone else with frac.alerts receives them. */
    private final Set<UUID> alertsDisabled = ConcurrentHashMap.newKeySet();
    private final Set<UUID> verboseEnabled = ConcurrentHashMap.newKeySet();
    
    // Anti-spam: time of the last alert per player and check
    private final Map<String, Long> alertCooldowns = new ConcurrentHashMap<>();
    
    public AlertManager(FRAC plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Sends an alert to the staff
     */
    public void sendAlert(Player player, String checkName, double vl, String info) {
        if (!plugin.getConfigManager().getBoolean("alerts.enabled", true)) {
            return;
        }
        
        // Anti-spam
        String cooldownKey = player.getUniqueId() + ":" + checkName;
        long now = System.currentTimeMillis();
        // Read from config on every call, default 2000 ms. Alerts at 0 and 1500 ms drop the
        // second; one at 2000 ms goes out.
        long cooldown = plugin.getConfigManager().getInt("alerts.cooldown", 2000);
        
        Long lastAlert = alertCooldowns.get(cooldownKey);
        if (lastAlert != null && (now - lastAlert) < cooldown) {
            return; // Cooldown not expired
        }
        // The timestamp is stored before delivery, so an alert nobody receives still starts the
        // cooldown. An alert that is suppressed is also never passed to logViolation.
        alertCooldowns.put(cooldownKey, now);
        
        // Get the player's data
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(player);
        // Without player data the ping reports as 0.
        int ping = data != null ? data.getTransactionPing() : 0;
        double tps = getTps();
        
        // Build the messages
        String alertMessage = plugin.getMessageManager().get("alert",
            "%player%", player.getName(),
            "%check%", checkName,
            "%vl%", String.format("%.1f", vl),
            "%info%", info != null ? info : ""
        );
        
        String verboseMessage = plugin.getMessageManager().get("alert-verbose",
            "%player%", player.getName(),
            "%check%", checkName,
            "%vl%", String.format("%.1f", vl),
            "%ping%", String.valueOf(ping),
            "%tps%", String.format("%.1f", tps),
            "%info%", info != null ? info : ""
        );
        
        // Send to everyone with the permission
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (!staff.hasPermission("frac.alerts")) continue;
            if (!hasAlertsEnabled(staff.getUniqueId())) continue;
            
            if (verboseEnabled.contains(staff.getUniqueId())) {
                staff.sendMessage(verboseMessage);
            } else {
                staff.sendMessage(alertMessage);
            }
        }
        
        // Log to the console in debug mode
        if (plugin.getConfigManager().isDebug()) {
            plugin.getLogger().info("[Alert] " + player.getName() + " failed " + checkName + " (VL: " + String.format("%.1f", vl) + ") " + (info != null ? info : ""));
        }
        
        // Log violation
        plugin.getLogManager().logViolation(player, checkName, vl, info);
    }
    
    /**
     * Toggles alerts for a staff member
     * @return true if alerts are now enabled
     */
    public boolean toggleAlerts(UUID uuid) {
        if (alertsDisabled.contains(uuid)) {
            alertsDisabled.remove(uuid);
            return true;
        } else {
            alertsDisabled.add(uuid);
            return false;
        }
    }
    
    /**
     * Toggles verbose alerts for a staff member
     * @return true if verbose alerts are now enabled
     */
    public boolean toggleVerbose(UUID uuid) {
        if (verboseEnabled.contains(uuid)) {
            verboseEnabled.remove(uuid);
            return false;
        } else {
            verboseEnabled.add(uuid);
            return true;
        }
    }
    
    /**
     * Does the player have alerts enabled?
     */
    public boolean hasAlertsEnabled(UUID uuid) {
        return !alertsDisabled.contains(uuid);
    }
    
    /**
     * Does the player have verbose alerts enabled?
     */
    public boolean hasVerboseEnabled(UUID uuid) {
        return verboseEnabled.contains(uuid);
    }
    
    /**
     * Enables alerts for the player
     */
    public void enableAlerts(UUID uuid) {
        alertsDisabled.remove(uuid);
    }
    
    /**
     * Disables alerts for the player
     */
    public void disableAlerts(UUID uuid) {
        alertsDisabled.add(uuid);
        verboseEnabled.remove(uuid);
    }
    
    /**
     * Clears the player's data
     */
    public void clearPlayer(UUID uuid) {
        String prefix = uuid.toString();
        alertCooldowns.keySet().removeIf(key -> key.startsWith(prefix));
        alertsDisabled.remove(uuid);
        verboseEnabled.remove(uuid);
    }
    
    private double getTps() {
        try {
            // Not every server API has getTPS. Without it, the NoSuchMethodError falls back to a
            // nominal 20.0.
            return Bukkit.getServer().getTPS()[0];
        } catch (NoSuchMethodError e) {
            return 20.0;
        }
    }
}
