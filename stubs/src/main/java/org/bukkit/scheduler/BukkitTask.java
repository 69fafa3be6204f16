// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task: runs when the server's tick counter reaches it, then again every period ticks. */
public class BukkitTask {
    private final int taskId;
    private final Plugin owner;
    final Runnable body;
    final long period;
    long nextRun;
    private boolean cancelled;

    BukkitTask(int taskId, Plugin owner, Runnable body, long nextRun, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.body = body;
        this.nextRun = nextRun;
        this.period = period;
    }
    public int getTaskId() { return taskId; }
    public Plugin getOwner() { return owner; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
