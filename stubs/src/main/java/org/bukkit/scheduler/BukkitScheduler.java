// Stand-in of the Bukkit API's scheduler: runs tasks on the server's main thread at its ticks, 20 a second, or at once on another thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final Queue<Task> added = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private volatile long currentTick;

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskTimer(plugin, task, 0, 0);
    }

    /** Runs the task at once on another thread. */
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        CompletableFuture.runAsync(task);
    }

    /** A period of 0 runs the task once. */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        added.add(new Task(task, currentTick + delay, period));
    }

    /** Runs what is due at this tick; the server's main thread calls it. */
    public void tick() {
        for (Task task; (task = added.poll()) != null; ) tasks.add(task);
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due > currentTick) continue;
            task.runnable.run();
            if (task.period > 0) task.due += task.period;
            else tasks.remove(task);
        }
        currentTick++;
    }

    private static final class Task {
        private final Runnable runnable;
        private long due;
        private final long period;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }
}
