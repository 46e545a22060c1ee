/*
 * Checks that TaskBuilder delivers both a returned value and a thrown exception to its listener on
 * the main looper's thread. Two tasks start, then the test polls: each pass sleeps briefly and
 * drains the main looper, until both answers arrive or five seconds pass. The recorded threads are
 * then compared with the main looper's thread.
 */
package app.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskBuilderTest {

    @Test
    public void deliversResultAndFailureOnTheMainThread() throws Exception {
        final List<Object> delivered = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();
        TaskListener listener = new NoOpTaskListener() {
            @Override
            public void onResult(Object result, Bundle data) {
                delivered.add(result);
                threads.add(Thread.currentThread());
            }

            @Override
            public void onFailure(Throwable e, Bundle data) {
                delivered.add(e);
                threads.add(Thread.currentThread());
            }
        };
        final IOException failure = new IOException("no cache");

        TaskBuilder.create(() -> "cached.png", listener, this).start();
        // The lambda throws a checked IOException, so the task's method must allow it; contains()
        // later matches this very instance, since exceptions compare by identity.
        TaskBuilder.create(() -> { throw failure; }, listener, this).start();

        // Each pass sleeps to give the tasks time and then idles the main looper so that any
        // delivery posted to it runs.
        long deadline = System.currentTimeMillis() + 5000;
        while (delivered.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The two deliveries may come in either order, so values are found with contains(), and
        // both thread checks hold whichever came first.
        assertEquals(2, delivered.size());
        assertEquals(true, delivered.contains("cached.png"));
        assertEquals(true, delivered.contains(failure));
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        assertSame(Looper.getMainLooper().getThread(), threads.get(1));
    }
}
