/*
 * Wraps the plugin's Bukkit configuration: the constructor writes the bundled config.yml only if
 * no file exists yet and caches the loaded configuration, reload rereads the file and swaps the
 * cache, and every getter reads that cache with the caller's default.
 */
package com.melnoria.frac.config;

import com.melnoria.frac.FRAC;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed access to config.yml in the data folder, which is written from the bundled copy on first
 * start.
 */
public class ConfigManager {

    private final FRAC plugin;
    /**
     * Not final, because reload replaces it.
     */
    private FileConfiguration config;

    public ConfigManager(FRAC plugin) {
        this.plugin = plugin;
        plugin.saveDefaultConfig();
        this.config = plugin.getConfig();
    }

    public void reload() {
        plugin.reloadConfig();
        // Fetched again after reloadConfig, because reloading replaces the plugin's configuration
        // object and the old cached one would keep stale values.
        config = plugin.getConfig();
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public int getInt(String path, int def) {
        return config.getInt(path, def);
    }

    public double getDouble(String path, double def) {
        return config.getDouble(path, def);
    }

    public boolean getBoolean(String path, boolean def) {
        return config.getBoolean(path, def);
    }

    public String getString(String path, String def) {
        return config.getString(path, def);
    }

    /**
     * Empty when the path is missing.
     */
    public List<String> getStringList(String path) {
        return config.getStringList(path);
    }

    public boolean isDebug() {
        // A missing debug key counts as off.
        return config.getBoolean("debug", false);
    }
}
