/*
 * Buffers violation lines in memory, each prefixed with a local timestamp, and appends them to
 * violations.log in the data folder when flush is called. Reading flushes first, so the returned
 * tail includes lines not yet written. Clearing drops both the buffer and the file. Every method
 * that touches the buffer is synchronized on this instance.
 */
package com.melnoria.frac.manager;

import com.melnoria.frac.FRAC;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * violations.log in the data folder. Lines are buffered and written out by flush, which runs on
 * disable and before the log is read.
 */
public class LogManager {

    private final FRAC plugin;
    private final File logFile;
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized log method.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final List<String> buffer = new ArrayList<>();

    public LogManager(FRAC plugin) {
        this.plugin = plugin;
        this.logFile = new File(plugin.getDataFolder(), "violations.log");
    }

    public void logViolation(Player player, String checkName, double vl, String info) {
        // The VL is printed to one decimal, so 12.34 becomes 12.3. Null or empty info adds
        // nothing.
        log(player.getName() + " failed " + checkName + " (VL " + String.format("%.1f", vl) + ")"
                + (info != null && !info.isEmpty() ? " " + info : ""));
    }

    public synchronized void log(String message) {
        buffer.add("[" + dateFormat.format(new Date()) + "] " + message);
    }

    public synchronized void flush() {
        if (buffer.isEmpty()) return;
        try {
            logFile.getParentFile().mkdirs();
            Files.write(logFile.toPath(), buffer, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // Cleared only after a successful write, so a failed write keeps the lines for the
            // next flush.
            buffer.clear();
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to write violations.log: " + e.getMessage());
        }
    }

    /**
     * The newest count lines, oldest first, including lines written before a restart.
     */
    public synchronized String[] getRecentLogs(int count) {
        flush();
        if (!logFile.exists()) return new String[0];
        try {
            List<String> lines = Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8);
            // With 500 lines and a count of 10, the last 10 are returned. A file shorter than
            // count is returned whole.
            return lines.subList(Math.max(0, lines.size() - count), lines.size()).toArray(new String[0]);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to read violations.log: " + e.getMessage());
            return new String[0];
        }
    }

    public synchronized void clearLogs() {
        buffer.clear();
        try {
            Files.deleteIfExists(logFile.toPath());
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to clear violations.log: " + e.getMessage());
        }
    }
}
