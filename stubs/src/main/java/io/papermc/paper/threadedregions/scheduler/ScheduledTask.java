// Stand-in for Paper's ScheduledTask (Folia scheduler API), for running FRAC without a server.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();

    boolean isCancelled();
}
