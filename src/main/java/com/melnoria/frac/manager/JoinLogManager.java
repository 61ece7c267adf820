/*
 * Builds one text line per join or quit from the player and their ClientInfo, and sends it to the
 * console, to an append-only file and to online staff with a permission, each controlled by its
 * own config key. The file path is resolved in refreshLogFile, which the constructor calls; if
 * join logging or file logging is off at that moment, logFile stays null and file writes are
 * skipped until refreshLogFile runs again with both on. File writes run on an async task, while
 * formatting and staff messages run on the caller's thread.
 */
package com.melnoria.frac.manager;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.data.ClientInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class JoinLogManager {

    private final FRAC plugin;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Keeps its last path even if log-to-file is later turned off, which is why appendFile checks
     * that key again.
     */
    private File logFile;

    public JoinLogManager(FRAC plugin) {
        this.plugin = plugin;
        refreshLogFile();
    }

    public void refreshLogFile() {
        if (!isEnabled()) return;
        if (plugin.getConfigManager().getBoolean("join-logging.log-to-file", true)) {
            String name = plugin.getConfigManager().getString("join-logging.log-file", "joins.log");
            // The name is resolved against the plugin data folder, so a value such as
            // "logs/joins.log" lands in a subfolder, which is created here so FileWriter can
            // create the file.
            logFile = new File(plugin.getDataFolder(), name);
            if (!logFile.getParentFile().exists()) {
                logFile.getParentFile().mkdirs();
            }
        }
    }

    public void logJoin(Player player, ClientInfo info) {
        if (!isEnabled()) return;
        String line = formatLine("JOIN", player, info);
        dispatch(line);
    }

    public void logQuit(Player player, ClientInfo info) {
        // Quits are logged only when both join logging and log-quit are on.
        if (!isEnabled() || !plugin.getConfigManager().getBoolean("join-logging.log-quit", true)) return;
        String line = formatLine("QUIT", player, info);
        dispatch(line);
    }

    /**
     * Console, file and staff outputs are independent; each checks its own key, so turning one off
     * leaves the others working.
     */
    private void dispatch(String line) {
        if (plugin.getConfigManager().getBoolean("join-logging.log-to-console", true)) {
            plugin.getLogger().info("[JoinLog] " + line);
        }

        appendFile(line);
        notifyStaff(line);
    }

    private void notifyStaff(String line) {
        if (!plugin.getConfigManager().getBoolean("join-logging.notify-staff", true)) return;
        String permission = plugin.getConfigManager().getString("join-logging.staff-permission", "frac.joinlog");
        // Colorized once and reused for every matching staff member.
        String message = FRAC.colorize(plugin.getMessageManager().getPrefix() + "&7" + line);
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.hasPermission(permission)) {
                staff.sendMessage(message);
            }
        }
    }

    private void appendFile(String line) {
        if (!plugin.getConfigManager().getBoolean("join-logging.log-to-file", true) || logFile == null) {
            return;
        }
        // The write runs asynchronously and opens the file in append mode for each line, so
        // earlier lines are kept and nothing is held open between joins. The shared formatter is
        // not thread-safe, so the time is formatted here, before the task.
        String time = dateFormat.format(new Date());
        plugin.getSchedulerManager().runTaskAsync(() -> {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
                writer.write("[" + time + "] " + line);
                writer.newLine();
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to write join log: " + e.getMessage());
            }
        });
    }

    /**
     * With IP and protocol off, a line reads like "JOIN <name> | Brand: vanilla | Ping: 42ms",
     * with " | SUSPICIOUS" added when ClientInfo is flagged.
     */
    private String formatLine(String action, Player player, ClientInfo info) {
        StringBuilder sb = new StringBuilder();
        sb.append(action).append(' ').append(player.getName());

        if (info != null) {
            // The IP part is left out when the address is null, even with include-ip on.
            if (plugin.getConfigManager().getBoolean("join-logging.include-ip", true) && info.getIpAddress() != null) {
                sb.append(" | IP: ").append(info.getIpAddress());
            }
            if (plugin.getConfigManager().getBoolean("join-logging.include-brand", true)) {
                sb.append(" | Brand: ").append(info.getClientBrand());
            }
            if (plugin.getConfigManager().getBoolean("join-logging.include-protocol", true)) {
                sb.append(" | Protocol: ").append(info.getProtocolVersion());
                if (info.getGameVersion() != null) {
                    sb.append(" (").append(info.getGameVersion()).append(')');
                }
            }
            // Uses the ping stored in ClientInfo; without ClientInfo, the else branch falls back
            // to the player's current ping.
            sb.append(" | Ping: ").append(info.getInitialPing()).append("ms");
            if (info.isFlaggedAsSuspicious()) {
                sb.append(" | SUSPICIOUS");
            }
        } else {
            sb.append(" | Ping: ").append(player.getPing()).append("ms");
        }

        return sb.toString();
    }

    private boolean isEnabled() {
        return plugin.getConfigManager().getBoolean("join-logging.enabled", true);
    }
}
