// Stand-in for Bukkit's YamlConfiguration (Paper API), for running FRAC without a server.
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends FileConfiguration {

    /** Reads a YAML file; a missing file gives an empty configuration, as does a broken one (reported). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try {
                config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Reported on standard error, not through the server logger as Bukkit does.
                System.err.println("[server] cannot load " + file + ": " + e);
            }
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(toMap());
    }

    @Override
    public void loadFromString(String contents) {
        Object parsed = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        if (parsed != null && !(parsed instanceof Map)) {
            // Bukkit throws its checked InvalidConfigurationException here; this stub throws an
            // unchecked IllegalArgumentException.
            throw new IllegalArgumentException("top level is not a mapping");
        }
        load(parsed == null ? Map.of() : (Map<?, ?>) parsed);
    }
}
