package app.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes the tags of pushed web pages. A tag starts with the page's path and ends with a number
 * that is new on every call, so two pages of the same path get different tags and popTo finds the
 * exact page. Example: "/book/1#7".
 */
public class PathStamper {
    private static final PathStamper INSTANCE = new PathStamper();

    private final AtomicLong sequence = new AtomicLong();

    public static PathStamper getInstance() {
        return INSTANCE;
    }

    public String stamp(String path) {
        return path + "#" + sequence.incrementAndGet();
    }
}
