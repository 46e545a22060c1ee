/*
 * Drives a CombinedTask in a fixed order on a worker thread: onStart, then onExecute with its
 * result passed to onSuccess, or any Throwable passed to onFailure. After that, onComplete and
 * onFinally run in a finally block.
 */
package app.async;

import java.util.concurrent.Future;

/**
 * Runs a task's lifecycle on a worker thread; cancel stops it through its Future.
 */
class TaskRunnable implements CancellableTask {
    private final CombinedTask task;
    private final String name;
    private Future future;

    TaskRunnable(CombinedTask task, String name) {
        this.task = task;
        this.name = name;
    }

    @Override
    public void setFuture(Future future) {
        this.future = future;
    }

    @Override
    public boolean cancel() {
        // Returns false before setFuture has been called. cancel(true) may interrupt a run already
        // in progress.
        return future != null && future.cancel(true);
    }

    @Override
    public void run() {
        task.onStart();
        try {
            // An exception thrown by onSuccess itself also goes to onFailure.
            task.onSuccess(task.onExecute());
        } catch (Throwable e) {
            task.onFailure(e);
        } finally {
            task.onComplete();
            task.onFinally();
        }
    }

    @Override
    public String toString() {
        return "TaskRunnable{" + name + "}";
    }
}
