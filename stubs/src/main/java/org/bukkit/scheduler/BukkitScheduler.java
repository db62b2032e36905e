// Stand-in for the Bukkit API (a Minecraft server): tasks run on the main thread when the server
// ticks (20 times a second).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final class Task {
        final Runnable runnable;
        final long period;
        long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        runTaskTimer(plugin, task, delay, 0);
    }

    /** A delay of 0 runs at the next tick; a period of 0 runs once. */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        // Plugin ignored, no task returned; a real server repeats a period-0 task every tick
        // instead of running it once.
        tasks.add(new Task(task, currentTick + Math.max(delay, 1), period));
    }

    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due <= currentTick) {
                task.runnable.run();
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }
}
