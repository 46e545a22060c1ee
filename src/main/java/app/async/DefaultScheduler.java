/*
 * Schedules each CombinedTask on a ScheduledExecutorService through a cancellable runnable from
 * TaskFactory, and keeps that runnable under the task's tag while it waits and runs. accept(tag)
 * reports whether that tag is still pending.
 */
package app.async;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a pool of worker threads (capacity 0: as many as the processors), after their
 * delay, and remembers the ones not finished yet by tag.
 */
class DefaultScheduler extends Scheduler {
    private static final String TAG = "DefaultScheduler";

    private final ScheduledExecutorService executor;
    private final Map<String, CancellableTask> running = new ConcurrentHashMap<>();

    DefaultScheduler(int capacity) {
        // A positive capacity is used as given; otherwise the pool has at least two threads, so
        // one processor gives 2 threads and eight processors give 8.
        int threads = capacity > 0 ? capacity : Math.max(2, Runtime.getRuntime().availableProcessors());
        this.executor = Executors.newScheduledThreadPool(threads);
    }

    @Override
    String schedule(final CombinedTask task) {
        final String tag = task.getTag();
        CancellableTask runnable = TaskFactory.newCancellable(task);
        // The entry is put before scheduling, so accept(tag) is already true when schedule
        // returns, even for a zero delay.
        running.put(tag, runnable);
        // Only a TaskImpl carries a delay; any other CombinedTask is scheduled with 0
        // milliseconds.
        long delay = task instanceof TaskImpl ? ((TaskImpl) task).config.delay : 0;
        if (FeatureFlags.enabled) {
            Log.v(TAG, "schedule " + tag + " delay=" + delay);
        }
        // The Future is handed back to the runnable so that its cancel() can stop the scheduled or
        // running work.
        runnable.setFuture(executor.schedule(() -> {
            try {
                runnable.run();
            } finally {
                // The entry is removed in a finally block, so a task that throws still stops
                // counting as running.
                running.remove(tag);
            }
        }, delay, TimeUnit.MILLISECONDS));
        return tag;
    }

    @Override
    void execute(Task task) {
        // This skips both the delay and the running map; task.start() runs on a pool thread.
        executor.execute(task::start);
    }

    @Override
    public boolean accept(String key) {
        return running.containsKey(key);
    }
}
