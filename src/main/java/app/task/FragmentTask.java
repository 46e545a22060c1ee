/*
 * A unit of fragment work run by TaskQueue. Its type selects how the queue handles it, and delay
 * sets how long the queue waits before running the next task.
 */
package app.task;

import androidx.fragment.app.FragmentManager;

public abstract class FragmentTask {
    public FragmentManager fragmentManager;
    public int type;
    public long delay = 0;

    public abstract void execute();

    public FragmentTask() {
        this(0);
    }

    public FragmentTask(int type) {
        this.type = type;
    }

    public FragmentTask(int type, FragmentManager fragmentManager) {
        this(type);
        this.fragmentManager = fragmentManager;
    }
}
