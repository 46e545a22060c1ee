package app.async;

import java.util.concurrent.Callable;

/**
 * Wraps a plain Callable as an ExtrasTask, named after the callable's class.
 */
class CallableTask extends ExtrasTask {
    private final Callable callable;

    CallableTask(Callable callable) {
        super(callable == null ? null : callable.getClass().getName());
        this.callable = callable;
    }

    @Override
    public Object call() throws Exception {
        return callable.call();
    }
}
