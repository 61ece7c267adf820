// Stand-in for Bukkit's ConfigurationSection (Paper API), for running FRAC without a server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values by dotted path; nested maps are sections and keys are strings. A value missing here is
 * looked up in the root's defaults (the bundled config.yml for a plug-in's config).
 */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    /** Read on the root only. */
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                for (String key : child.getKeys(true)) {
                    keys.add(entry.getKey() + "." + key);
                }
            }
        }
        return keys;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    /** The list's scalar entries as text; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null && !(item instanceof Map) && !(item instanceof List)) {
                    result.add(item.toString());
                }
            }
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> entry) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold this path, this returns the defaults' own section, so writes
        // through it change the defaults; Bukkit instead creates a new section at this path.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** Sets a value, creating the sections on the way; null removes it, a Map becomes a section. */
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        ConfigurationSection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.map.get(keys[i]);
            if (!(child instanceof ConfigurationSection)) {
                child = section.child(keys[i]);
                section.map.put(keys[i], child);
            }
            section = (ConfigurationSection) child;
        }
        String last = keys[keys.length - 1];
        if (value == null) {
            section.map.remove(last);
        } else if (value instanceof Map<?, ?> values) {
            ConfigurationSection child = section.child(last);
            child.load(values);
            section.map.put(last, child);
        } else {
            section.map.put(last, value);
        }
    }

    protected Object get(String path) {
        Object own = getOwn(path);
        if (own != null || root.defaults == null) {
            return own;
        }
        // The two-argument getters reach the defaults here before falling back to def; Bukkit's
        // return def without consulting the defaults.
        return root.defaults.getOwn(this.path.isEmpty() ? path : this.path + "." + path);
    }

    private Object getOwn(String path) {
        String[] keys = path.split("\\.");
        ConfigurationSection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.map.get(keys[i]) instanceof ConfigurationSection child)) {
                return null;
            }
            section = child;
        }
        return section.map.get(keys[keys.length - 1]);
    }

    private ConfigurationSection child(String key) {
        return new ConfigurationSection(root, path.isEmpty() ? key : path + "." + key);
    }

    /** Replaces the contents with a parsed YAML mapping. */
    protected void load(Map<?, ?> values) {
        map.clear();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> nested) {
                ConfigurationSection child = child(key);
                child.load(nested);
                map.put(key, child);
            } else {
                map.put(key, entry.getValue());
            }
        }
    }

    /** The contents as plain nested maps, for writing YAML. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key,
                value instanceof ConfigurationSection section ? section.toMap() : value));
        return result;
    }
}
