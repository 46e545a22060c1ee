/*
 * Runs one task's lifecycle. start calls onPrepare and then passes itself to config.scheduler,
 * whose runnable calls the on* hooks on a worker thread. Each listener callback is posted to
 * config.handler. When config.check is set, a callback is dropped once config.callerRef no longer
 * holds the caller.
 */
package app.async;

import android.os.Bundle;

import java.util.concurrent.CompletionException;

/**
 * A started task: runs its callable on the scheduler and posts the listener's callbacks to the
 * handler (the main thread by default). With check set, nothing is delivered once the caller has
 * been collected.
 */
class TaskImpl implements CombinedTask {
    /**
     * The configuration is built once from the builder, and every hook reads it: the scheduler,
     * tag, task, listener, handler and check.
     */
    final TaskConfig config;

    TaskImpl(TaskBuilder builder) {
        this.config = new TaskConfig(builder);
    }

    @Override
    public String start() {
        onPrepare();
        // The returned tag is the one DefaultScheduler stores, so callers can pass it to accept.
        return config.scheduler.schedule(this);
    }

    @Override
    public String getTag() {
        return config.tag.toString();
    }

    @Override
    public String getName() {
        return config.task.getName();
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public Object onExecute() {
        try {
            return config.task.call();
        } catch (Exception e) {
            // onExecute cannot throw checked exceptions, so the callable's exception is wrapped
            // here. onFailure unwraps it again.
            throw new CompletionException(e);
        }
    }

    @Override
    public void onStart() {
        post(() -> config.listener.onEventStart(getName(), extras()));
    }

    @Override
    public void onSuccess(final Object result) {
        post(() -> config.listener.onResult(result, extras()));
    }

    @Override
    public void onFailure(final Throwable e) {
        // For example, an IOException from the callable arrives as
        // CompletionException(IOException), and the listener receives the IOException. Other
        // throwables are passed on as they are.
        final Throwable cause = e instanceof CompletionException ? e.getCause() : e;
        post(() -> config.listener.onFailure(cause, extras()));
    }

    @Override
    public void onComplete() {
        post(() -> config.listener.onEventEnd(getName(), extras()));
    }

    @Override
    public void onFinally() {
    }

    private Bundle extras() {
        return config.task.getExtras();
    }

    private void post(final Runnable callback) {
        // With no listener, no callback is posted at all.
        if (config.listener == null) {
            return;
        }
        config.handler.post(() -> {
            // The caller check runs on the handler thread when the callback is delivered, not when
            // it is posted. A caller collected in between gets nothing.
            if (!config.check || config.callerRef.get() != null) {
                callback.run();
            }
        });
    }
}
