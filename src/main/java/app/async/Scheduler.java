/*
 * Declares how tasks are scheduled and executed, with a shared default built by newScheduler(0)
 * the first time getDefault is called.
 */
package app.async;

public abstract class Scheduler implements StringFilter {

    abstract String schedule(CombinedTask task);
    abstract void execute(Task task);

    public static Scheduler getDefault() {
        return DefaultHolder.DEFAULT;
    }

    abstract static class DefaultHolder {
        final static Scheduler DEFAULT = TaskFactory.newScheduler(0);
    }
}
