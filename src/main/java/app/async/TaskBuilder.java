/*
 * Collects the settings for one task and turns them into a running task. create sets the work, the
 * listener and the caller; build hands the builder to TaskFactory; and start builds and starts in
 * one call.
 */
package app.async;

import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.Callable;

public class TaskBuilder {
    boolean check = true;
    long delay;

    Handler handler;
    Scheduler scheduler;
    TaskListener listener;
    Object caller;
    Bundle extras;
    ExtrasTask task;

    private TaskBuilder() {
    }

    public static TaskBuilder create(Callable callable, TaskListener listener, Object caller) {
        return new TaskBuilder()
            .setCallable(callable)
            .setListener(listener)
            .setCaller(caller)
            ;
    }

    public TaskBuilder setCallable(Callable callable) {
        // An ExtrasTask is used as it is, and any other Callable is wrapped in CallableTask, so
        // the task field holds an ExtrasTask either way.
        if (callable instanceof ExtrasTask) {
            this.task = (ExtrasTask) callable;
        } else {
            this.task = new CallableTask(callable);
        }
        return this;
    }

    public TaskBuilder setListener(TaskListener listener) {
        this.listener = listener;
        return this;
    }

    CombinedTask build() {
        return TaskFactory.newTask(this);
    }

    public String start() {
        return build().start();
    }

    public TaskBuilder setCaller(Object caller) {
        this.caller = caller;
        return this;
    }

}
