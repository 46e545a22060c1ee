package app.async;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names one started task: the caller's class and identity, plus a sequence number.
 */
class TaskTag {
    private static final AtomicInteger sequence = new AtomicInteger();

    private final String value;

    TaskTag(Object caller) {
        this.value = caller.getClass().getSimpleName() + "@"
            + Integer.toHexString(System.identityHashCode(caller)) + "#" + sequence.incrementAndGet();
    }

    @Override
    public String toString() {
        return value;
    }
}
