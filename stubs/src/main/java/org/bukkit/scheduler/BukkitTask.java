// Stand-in for Bukkit's BukkitTask (Paper API), for running FRAC without a server.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();

    boolean isCancelled();
}
