package com.melnoria.frac.config;

import com.melnoria.frac.FRAC;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages from messages.yml in the data folder, which is written from the bundled copy when it
 * is missing.
 */
public class MessageManager {

    private final FRAC plugin;
    private final File file;
    private YamlConfiguration messages;

    public MessageManager(FRAC plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "messages.yml");
        reload();
    }

    public void reload() {
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Fills %prefix% and each placeholder/value pair, then colourises. A missing key returns the
     * key itself.
     */
    public String get(String key, String... replacements) {
        String message = messages.getString(key);
        if (message == null) {
            return key;
        }
        message = message.replace("%prefix%", getPrefix());
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        return FRAC.colorize(message);
    }

    /**
     * Raw lines; callers colourise them.
     */
    public List<String> getStringList(String key) {
        return messages.getStringList(key);
    }

    /**
     * Raw prefix; callers colourise it.
     */
    public String getPrefix() {
        return messages.getString("prefix", "");
    }
}
