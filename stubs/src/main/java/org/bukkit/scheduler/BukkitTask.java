// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.scheduler;

public class BukkitTask {
    final Runnable runnable;
    final long period;
    long nextTick;
    private boolean cancelled;

    BukkitTask(Runnable runnable, long nextTick, long period) {
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
