// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's ticks, in the order they were scheduled. A delay below one tick means the next tick. */
public class BukkitScheduler {
    private final Map<Integer, BukkitTask> tasks = new LinkedHashMap<>();
    private int nextId = 1;
    private long currentTick;

    private BukkitTask add(Plugin plugin, Runnable body, long delay, long period) {
        BukkitTask t = new BukkitTask(nextId++, plugin, body, currentTick + Math.max(1, delay), period);
        tasks.put(t.getTaskId(), t);
        return t;
    }
    private BukkitTask add(Plugin plugin, Consumer<? super BukkitTask> body, long delay, long period) {
        BukkitTask[] self = new BukkitTask[1];
        self[0] = add(plugin, () -> body.accept(self[0]), delay, period);
        return self[0];
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, period); }
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        add(plugin, task, delay, period);
    }
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period).getTaskId();
    }
    public void cancelTask(int taskId) {
        BukkitTask t = tasks.get(taskId);
        if (t != null) t.cancel();
    }
    public void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks.values()) if (t.getOwner() == plugin) t.cancel();
    }
    public long getCurrentTick() { return currentTick; }

    /** One server tick: every task that is due runs; a task that throws is logged and the others go on. */
    public void tick() {
        currentTick++;
        List<BukkitTask> due = new ArrayList<>();
        for (BukkitTask t : tasks.values()) if (!t.isCancelled() && t.nextRun <= currentTick) due.add(t);
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            try {
                t.body.run();
            } catch (Throwable ex) {
                t.getOwner().getLogger().log(Level.WARNING, "Task #" + t.getTaskId() + " generated an exception", ex);
            }
            if (t.period < 0) t.cancel();
            else t.nextRun = currentTick + Math.max(1, t.period);
        }
        tasks.values().removeIf(BukkitTask::isCancelled);
    }
}
