// Stand-in for Bukkit's Plugin (Paper API), for running FRAC without a server.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();
}
