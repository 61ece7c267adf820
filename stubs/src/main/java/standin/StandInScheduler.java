// Stand-in for Paper's schedulers (Bukkit, global-region and async): one tick queue run by the stand-in server.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Every task, sync or async, runs on the server's thread during a tick, in order of scheduling.
 * A delay below one tick means the next tick; a task of a disabled plug-in is dropped.
 */
final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {

    private static final class Task implements BukkitTask, ScheduledTask {
        private final Plugin plugin;
        private final long order;
        private final long period;
        private long due;
        private Runnable body;
        private boolean cancelled;

        Task(Plugin plugin, long order, long due, long period) {
            this.plugin = plugin;
            this.order = order;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final Consumer<Throwable> errors;
    private long tick;
    private long scheduled;

    StandInScheduler(Consumer<Throwable> errors) {
        this.errors = errors;
    }

    long currentTick() {
        return tick;
    }

    /** Advances one tick and runs the tasks due; a throwing task is reported and the rest still run. */
    void tick() {
        tick++;
        List<Task> due = new ArrayList<>();
        for (Task task : tasks) {
            if (task.due <= tick) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingLong(task -> task.order));
        for (Task task : due) {
            if (task.cancelled || !task.plugin.isEnabled()) {
                tasks.remove(task);
                continue;
            }
            if (task.period > 0) {
                task.due += task.period;
            } else {
                tasks.remove(task);
            }
            try {
                task.body.run();
            } catch (Throwable t) {
                errors.accept(t);
            }
        }
    }

    private Task schedule(Plugin plugin, long delay, long period) {
        Task task = new Task(plugin, scheduled++, tick + Math.max(1, delay), period <= 0 ? 0 : period);
        tasks.add(task);
        return task;
    }

    private Task schedule(Plugin plugin, long delay, long period, Runnable body) {
        Task task = schedule(plugin, delay, period);
        task.body = body;
        return task;
    }

    private Task scheduleConsumer(Plugin plugin, long delay, long period, Consumer<ScheduledTask> body) {
        Task task = schedule(plugin, delay, period);
        task.body = () -> body.accept(task);
        return task;
    }

    /**
     * Paper's async scheduler counts real time; here the time is rounded up to whole 50 ms ticks,
     * so 120 ms becomes (120 + 49) / 50 = 3 ticks.
     */
    private static long ticks(long time, TimeUnit unit) {
        return (unit.toMillis(time) + 49) / 50;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, 0, 0, task);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, delay, 0, task);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, delay, Math.max(1, period), task);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, 0, 0, task);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, delay, Math.max(1, period), task);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return scheduleConsumer(plugin, 0, 0, task);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return scheduleConsumer(plugin, delayTicks, 0, task);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                        long periodTicks) {
        return scheduleConsumer(plugin, initialDelayTicks, Math.max(1, periodTicks), task);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        // Runs at the next tick here, not at once as Paper's async runNow does.
        return scheduleConsumer(plugin, 0, 0, task);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                        TimeUnit unit) {
        return scheduleConsumer(plugin, ticks(initialDelay, unit), Math.max(1, ticks(period, unit)), task);
    }
}
