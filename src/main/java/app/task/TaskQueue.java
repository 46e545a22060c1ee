/*
 * Runs fragment tasks one at a time on a Handler, spacing them by each task's delay. post passes
 * the task to the handler, where enqueue adds it and starts it if the queue was idle. runHead
 * executes the head task, and dispatch later removes that task and runs the next one, so the
 * running task stays at the head until its delay ends.
 */
package app.task;

import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportHelper;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.Queue;

public class TaskQueue {
    private Queue<FragmentTask> queue = new LinkedList<>();
    private Handler handler;

    public TaskQueue(Handler handler) {
        this.handler = handler;
    }

    private void enqueue(FragmentTask task) {
        queue.add(task);
        // A size of 1 means the queue was idle; otherwise the running chain picks this task up
        // after the earlier ones finish.
        if (queue.size() == 1) {
            runHead();
        }
    }

    private void dispatch(final FragmentTask task) {
        // A type 1 task waits for the top fragment's exit animation, or 300 ms when the back stack
        // has no fragment.
        if (task.type == 1) {
            ISupportFragment fragment = SupportHelper.getBackStackTopFragment(task.fragmentManager);
            if (fragment != null) {
                task.delay = fragment.getSupportDelegate().getExitAnimDuration();
            } else {
                task.delay = 300;
            }
        }

        // The next task starts only after this task's delay has passed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                queue.poll();
                runHead();
            }
        }, task.delay);
    }

    private void runHead() {
        if (queue.isEmpty()) {
            return;
        }
        FragmentTask task = queue.peek();
        task.execute();
        dispatch(task);
    }

    private boolean shouldDefer(final FragmentTask task) {
        // A type 3 task is dropped when the head of the queue is a type 1 task.
        if (task.type == 3) {
            FragmentTask next = queue.peek();
            return next != null
                && (
                next.type == 1
            );
        }
        return false;
    }

    public void post(final FragmentTask task) {
        if (shouldDefer(task)) {
            return;
        }

        // Type 4 runs at once when nothing is queued and the caller is on the main thread.
        if (task.type == 4
            && queue.isEmpty()
            && Thread.currentThread() == Looper.getMainLooper().getThread()
        ) {
            task.execute();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    enqueue(task);
                }
            });
        }
    }
}
