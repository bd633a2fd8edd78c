// Stand-in for the Bukkit server's scheduler (implements org.bukkit.scheduler.BukkitScheduler): one-shot tasks run on the main thread by tick.
package standin;

import java.util.*;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private long tick; private int ids;

    private static final class Task implements BukkitTask {
        final int id; final long due; final Plugin plugin; final Runnable body;
        Task(int id, long due, Plugin plugin, Runnable body) { this.id = id; this.due = due; this.plugin = plugin; this.body = body; }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 0); }
    // Callable from any thread; a delay below one tick still waits for the next tick, as on a server.
    @Override public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        if (plugin == null || task == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(++ids, tick + Math.max(1, delay), plugin, task); queue.add(t); return t;
    }
    synchronized void cancel(Plugin plugin) { queue.removeIf(t -> t.plugin == plugin); }

    // One tick on the main thread: every due task in due-then-FIFO order; tasks added now wait for a later tick.
    void tick() {
        long now; synchronized (this) { now = ++tick; }
        for (Task t; ; ) {
            synchronized (this) { t = queue.peek(); if (t == null || t.due > now) return; queue.poll(); }
            try { t.body.run(); }
            catch (Throwable e) { t.plugin.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.plugin.getName() + " generated an exception", e); }
        }
    }
}
