/*
 * Creation point that maps the scheduler, cancellable runnable and task types to their concrete
 * classes.
 */
package app.async;

abstract class TaskFactory {

    static Scheduler newScheduler(int capacity) {
        return new DefaultScheduler(capacity);
    }

    static CancellableTask newCancellable(final CombinedTask task) {
        return new TaskRunnable(task, task.getName());
    }

    static CombinedTask newTask(TaskBuilder builder) {
        return new TaskImpl(builder);
    }
}
