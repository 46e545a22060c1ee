/*
 * Freezes a TaskBuilder's settings into final fields. It checks the required values and fills in
 * defaults: a main-thread Handler when none is given, and the shared default Scheduler when none
 * is set.
 */
package app.async;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

class TaskConfig {
    public final ExtrasTask task;
    public final Handler handler;
    public final Scheduler scheduler;
    public final TaskListener listener;
    public final WeakReference callerRef;
    public final boolean check;
    public final long delay;
    public final TaskTag tag;

    public TaskConfig(TaskBuilder b) {
        // Caller and task are required, and either one being null throws NullPointerException
        // before any field is set.
        if (b.caller == null) {
            throw new NullPointerException("caller can not be null.");
        }
        if (b.task == null) {
            throw new NullPointerException("action can not be null.");
        }
        if (b.handler == null) {
            this.handler = new Handler(Looper.getMainLooper());
        } else {
            this.handler = b.handler;
        }
        if (b.scheduler == null) {
            this.scheduler = Scheduler.getDefault();
        } else {
            this.scheduler = b.scheduler;
        }
        // The caller is held weakly, so the config does not keep it from being garbage collected.
        this.callerRef = new WeakReference(b.caller);
        this.task = b.task;
        this.listener = b.listener;
        this.check = b.check;
        this.delay = b.delay;
        this.tag = new TaskTag(b.caller);
        // Builder extras are merged into the task's own Bundle and overwrite keys of the same
        // name.
        if (b.extras != null) {
            this.task.putAll(b.extras);
        }
    }

    @Override
    public String toString() {
        return "{" +
            "tag=" + tag +
            ", delay=" + delay +
            ", check=" + check +
            '}';
    }
}
