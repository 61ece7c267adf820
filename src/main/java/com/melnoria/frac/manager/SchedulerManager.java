package com.melnoria.frac.manager;

import com.melnoria.frac.FRAC;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;

/**
 * Runs tasks through Bukkit's scheduler, or through Paper's global-region and async schedulers on
 * Folia, which refuses Bukkit's scheduler. Delays and periods are in ticks.
 */
public class SchedulerManager {

    private final FRAC plugin;
    private final boolean folia;

    public SchedulerManager(FRAC plugin, boolean folia) {
        this.plugin = plugin;
        this.folia = folia;
    }

    public void runTask(Runnable task) {
        if (folia) {
            Bukkit.getGlobalRegionScheduler().run(plugin, scheduled -> task.run());
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    public void runTaskLater(Runnable task, long delay) {
        if (folia) {
            // Folia takes no delay below one tick.
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), Math.max(1, delay));
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, delay);
        }
    }

    public void runTaskTimer(Runnable task, long delay, long period) {
        if (folia) {
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, scheduled -> task.run(), Math.max(1, delay), period);
        } else {
            Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period);
        }
    }

    public void runTaskAsync(Runnable task) {
        if (folia) {
            Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    public void runTaskTimerAsync(Runnable task, long delay, long period) {
        if (folia) {
            // The async scheduler counts real time, so ticks become 50 ms each.
            Bukkit.getAsyncScheduler().runAtFixedRate(plugin, scheduled -> task.run(),
                    delay * 50L, period * 50L, TimeUnit.MILLISECONDS);
        } else {
            Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delay, period);
        }
    }
}
