// Stand-in for the Bukkit/Paper server API (stubs/): only what ObroRia and the stand-in server call.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<Thread> tasks = new CopyOnWriteArrayList<>();

    /** Runs the task on a thread of its own. */
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Thread thread = new Thread(task);
        tasks.add(thread);
        thread.start();
    }

    /** Waits until every task started so far has ended. */
    public void awaitTasks() throws InterruptedException {
        for (Thread thread : tasks) thread.join();
        tasks.clear();
    }
}
