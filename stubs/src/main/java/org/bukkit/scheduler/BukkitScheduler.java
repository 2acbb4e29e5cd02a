// Stand-in for Bukkit's BukkitScheduler: runs tasks on the server's main thread once their tick comes.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private record Task(long tick, Runnable runnable) {}

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(1, delay), task));
    }

    /** Advances one tick (a twentieth of a second) and runs the tasks due by then, in order. */
    public void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(t -> t.tick() <= currentTick).toList();
        tasks.removeAll(due);
        due.forEach(t -> t.runnable().run());
    }

    public boolean hasPendingTasks() {
        return !tasks.isEmpty();
    }
}
