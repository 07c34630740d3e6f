// Stand-in for the Bukkit API's BukkitScheduler: runTask on the server's main thread, runTaskAsynchronously on a worker.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final ExecutorService mainThread = Executors.newSingleThreadExecutor();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final AtomicInteger pending = new AtomicInteger();

    public void runTask(JavaPlugin plugin, Runnable task) {
        submit(mainThread, task);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        submit(workers, task);
    }

    private void submit(ExecutorService executor, Runnable task) {
        pending.incrementAndGet();
        executor.execute(() -> {
            try {
                task.run();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** Waits until every task, and each that the tasks schedule in turn, has run. */
    public void awaitIdle() throws InterruptedException {
        while (pending.get() > 0) {
            Thread.sleep(10);
        }
    }

    public void shutdown() {
        mainThread.shutdown();
        workers.shutdown();
    }
}
