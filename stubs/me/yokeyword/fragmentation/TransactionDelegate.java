// Stand-in for Fragmentation's TransactionDelegate (me.yokeyword:fragmentationx, not served here):
// runs the page stack's transactions on an AndroidX FragmentManager, one at a time, through
// app.task.TaskQueue (the tree's copy of the library's action queue). A pop holds the queue for its
// exit animation, and a back press that arrives meanwhile is dropped.
package me.yokeyword.fragmentation;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.task.FragmentTask;
import app.task.TaskQueue;

import java.util.List;

public class TransactionDelegate {
    // FragmentTask types as TaskQueue reads them.
    static final int TYPE_NORMAL = 0;
    static final int TYPE_POP = 1;
    static final int TYPE_BACK = 3;
    static final int TYPE_LOAD = 4;

    private static TransactionDelegate fallback;

    private final TaskQueue queue = new TaskQueue(new Handler(Looper.getMainLooper()));

    /**
     * The activity's delegate; hosts that are not a SupportActivity share one.
     */
    static TransactionDelegate of(FragmentActivity activity) {
        if (activity instanceof SupportActivity) {
            return ((SupportActivity) activity).getTransactionDelegate();
        }
        synchronized (TransactionDelegate.class) {
            if (fallback == null) {
                fallback = new TransactionDelegate();
            }
            return fallback;
        }
    }

    void post(final Runnable runnable) {
        queue.post(new FragmentTask(TYPE_NORMAL) {
            @Override
            public void execute() {
                runnable.run();
            }
        });
    }

    void back(FragmentManager fragmentManager, final Runnable dispatch) {
        queue.post(new FragmentTask(TYPE_BACK, fragmentManager) {
            @Override
            public void execute() {
                dispatch.run();
            }
        });
    }

    private static void executePending(FragmentManager fragmentManager) {
        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
            // Called while the manager is already executing: the commit runs with that pass.
        }
    }

    /**
     * Adds the first page of a container. It is put on the back stack like every page, so the
     * stack depth counts it.
     */
    void loadRootFragment(final FragmentManager fragmentManager, final int containerId,
                          final ISupportFragment to, final String tag) {
        queue.post(new FragmentTask(TYPE_LOAD, fragmentManager) {
            @Override
            public void execute() {
                Fragment fragment = (Fragment) to;
                if (fragment.isAdded() || fragmentManager.isDestroyed()) {
                    return;
                }
                String name = tag != null ? tag : fragment.getClass().getName();
                to.getSupportDelegate().setNextAnimation(SupportFragmentDelegate.NONE, -1);
                fragmentManager.beginTransaction()
                        .add(containerId, fragment, name)
                        .addToBackStack(name)
                        .commitAllowingStateLoss();
                executePending(fragmentManager);
            }
        });
    }

    /**
     * Adds a page above the current top page, in the container of from, and hides the top page.
     * animations is {enter, exit, popEnter, popExit} or null for the pages' own animators.
     */
    void start(final FragmentManager fragmentManager, final ISupportFragment from,
               final ISupportFragment to, final String tag, final int[] animations) {
        queue.post(new FragmentTask(TYPE_NORMAL, fragmentManager) {
            @Override
            public void execute() {
                Fragment fragment = (Fragment) to;
                if (fragment.isAdded() || fragmentManager.isDestroyed()) {
                    return;
                }
                ISupportFragment top = SupportHelper.getTopFragment(fragmentManager);
                int containerId = 0;
                if (from != null && ((Fragment) from).getId() != 0) {
                    containerId = ((Fragment) from).getId();
                } else if (top != null) {
                    containerId = ((Fragment) top).getId();
                }
                String name = tag != null ? tag : fragment.getClass().getName();

                SupportFragmentDelegate toDelegate = to.getSupportDelegate();
                toDelegate.startAnimations = animations;
                toDelegate.setNextAnimation(SupportFragmentDelegate.ENTER, animations != null ? animations[0] : -1);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (top != null) {
                    top.getSupportDelegate().setNextAnimation(SupportFragmentDelegate.EXIT,
                            animations != null ? animations[1] : -1);
                    transaction.hide((Fragment) top);
                }
                transaction.add(containerId, fragment, name)
                        .addToBackStack(name)
                        .commitAllowingStateLoss();
                executePending(fragmentManager);
            }
        });
    }

    /**
     * Pops the top page; the first page stays. The pop itself runs asynchronously, so the queue
     * still finds the leaving page as the back stack top and waits for its exit animation.
     */
    void pop(final FragmentManager fragmentManager) {
        queue.post(new FragmentTask(TYPE_POP, fragmentManager) {
            @Override
            public void execute() {
                // After onSaveInstanceState a pop would throw; it is dropped, as a back press
                // then would be.
                if (fragmentManager.isDestroyed() || fragmentManager.isStateSaved()
                        || fragmentManager.getBackStackEntryCount() <= 1) {
                    return;
                }
                ISupportFragment top = SupportHelper.getBackStackTopFragment(fragmentManager);
                if (top != null) {
                    int[] animations = top.getSupportDelegate().startAnimations;
                    top.getSupportDelegate().setNextAnimation(SupportFragmentDelegate.POP_EXIT,
                            animations != null ? animations[3] : -1);
                    ISupportFragment below = SupportHelper.getPreFragment((Fragment) top);
                    if (below != null) {
                        below.getSupportDelegate().setNextAnimation(SupportFragmentDelegate.POP_ENTER,
                                animations != null ? animations[2] : -1);
                    }
                }
                fragmentManager.popBackStack();
            }
        });
    }

    /**
     * Pops every page above the page tagged tag, and that page too when includeTarget. The top
     * page leaves with popAnim, the others without animation. afterPop runs once the pops are
     * done, also when no page has that tag or the state is already saved (then nothing is
     * popped).
     */
    void popTo(final FragmentManager fragmentManager, final String tag, final boolean includeTarget,
               final Runnable afterPop, final int popAnim) {
        queue.post(new FragmentTask(TYPE_NORMAL, fragmentManager) {
            @Override
            public void execute() {
                if (fragmentManager.isDestroyed()) {
                    return;
                }
                Fragment target = fragmentManager.findFragmentByTag(tag);
                if (target != null && !fragmentManager.isStateSaved()) {
                    List<Fragment> fragments = fragmentManager.getFragments();
                    int index = fragments.indexOf(target);
                    ISupportFragment top = SupportHelper.getTopFragment(fragmentManager);
                    int first = includeTarget ? index : index + 1;
                    for (int i = Math.max(first, 0); i < fragments.size(); i++) {
                        Fragment fragment = fragments.get(i);
                        if (fragment instanceof ISupportFragment) {
                            ((ISupportFragment) fragment).getSupportDelegate().setNextAnimation(
                                    SupportFragmentDelegate.POP_EXIT, fragment == top ? popAnim : 0);
                        }
                    }
                    ISupportFragment revealed = includeTarget ? SupportHelper.getPreFragment(target)
                            : (ISupportFragment) (target instanceof ISupportFragment ? target : null);
                    if (revealed != null && revealed != top) {
                        revealed.getSupportDelegate().setNextAnimation(SupportFragmentDelegate.POP_ENTER, 0);
                    }
                    int flags = includeTarget ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0;
                    try {
                        fragmentManager.popBackStackImmediate(tag, flags);
                    } catch (IllegalStateException e) {
                        // Called while the manager is executing: the pop runs after that pass.
                        fragmentManager.popBackStack(tag, flags);
                    }
                }
                if (afterPop != null) {
                    afterPop.run();
                }
            }
        });
    }
}
