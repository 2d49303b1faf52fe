// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

// Runs tasks on server ticks: the console ticks 20 times a second, tests step ticks themselves.
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable runnable) {
        return schedule(runnable, 1L, 0L);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable runnable, long delay) {
        return schedule(runnable, delay, 0L);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        return schedule(runnable, delay, period);
    }

    /**
     * The plugin is ignored, while Bukkit throws when it is not enabled.
     */
    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.nextTick > currentTick) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
            // Period 0 runs once here, while Bukkit makes it 1 and repeats each tick.
            if (task.period > 0L) {
                task.nextTick += task.period;
            } else {
                task.cancel();
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
