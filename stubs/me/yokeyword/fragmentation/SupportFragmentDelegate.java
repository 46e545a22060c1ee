// Stand-in for Fragmentation's SupportFragmentDelegate (me.yokeyword:fragmentationx, not served
// here): the transition state of one page. TransactionDelegate records which transition the page
// plays next; the page's onCreateAnimation and TaskQueue read it back.
package me.yokeyword.fragmentation;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import me.yokeyword.fragmentation.anim.DefaultNoAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportFragmentDelegate {
    static final int NONE = 0;
    static final int ENTER = 1;
    static final int EXIT = 2;
    static final int POP_ENTER = 3;
    static final int POP_EXIT = 4;

    private final SupportFragment fragment;
    private FragmentAnimator animator;

    /**
     * The custom animations {enter, exit, popEnter, popExit} of the transaction that started this
     * page, or null when its own animator decides.
     */
    int[] startAnimations;

    private int nextKind = NONE;
    private int nextOverride = -1;
    private boolean enterPending;
    private int enterOverride = -1;

    SupportFragmentDelegate(SupportFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Asked once, after the page's onCreate, because pages build it from their arguments. A page
     * that returns null changes without animation.
     */
    FragmentAnimator getFragmentAnimator() {
        if (animator == null) {
            animator = fragment.onCreateFragmentAnimator();
            if (animator == null) {
                animator = new DefaultNoAnimator();
            }
        }
        return animator;
    }

    /**
     * kind is the role the page plays in the coming transaction; a resource of -1 leaves the
     * choice to the page's animator, any other value (0 included) is used as it is.
     */
    void setNextAnimation(int kind, int resource) {
        nextKind = kind;
        nextOverride = resource;
        if (kind == ENTER) {
            enterPending = true;
            enterOverride = resource;
        }
    }

    private int resolve(int kind, int override) {
        if (override >= 0) {
            return override;
        }
        if (!fragment.isAdded()) {
            return 0;
        }
        FragmentAnimator a = getFragmentAnimator();
        switch (kind) {
            case ENTER:
                return a.getEnter();
            case EXIT:
                return a.getExit();
            case POP_ENTER:
                return a.getPopEnter();
            case POP_EXIT:
                return a.getPopExit();
            default:
                return 0;
        }
    }

    private long durationOf(int resource) {
        Context context = fragment.getContext();
        if (resource == 0 || context == null) {
            return 0;
        }
        try {
            return AnimationUtils.loadAnimation(context, resource).getDuration();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * How long this page takes to leave when it is popped (0 without an animation).
     */
    public long getExitAnimDuration() {
        if (nextKind == POP_EXIT) {
            return durationOf(resolve(POP_EXIT, nextOverride));
        }
        return durationOf(resolve(POP_EXIT, startAnimations != null ? startAnimations[3] : -1));
    }

    /**
     * The length of the enter animation of the start that added this page, read once (0 for a
     * root page or a page shown again).
     */
    long takeEnterAnimDuration() {
        if (!enterPending) {
            return 0;
        }
        enterPending = false;
        return durationOf(resolve(ENTER, enterOverride));
    }

    /**
     * Called from the page's onCreateAnimation. Transitions this stand-in did not start (state
     * restore, plain FragmentManager calls) run without animation.
     */
    Animation onCreateAnimation(boolean enter) {
        int kind = nextKind;
        if (kind == NONE) {
            return null;
        }
        boolean entering = kind == ENTER || kind == POP_ENTER;
        if (entering != enter) {
            return null;
        }
        int resource = resolve(kind, nextOverride);
        nextKind = NONE;
        nextOverride = -1;
        Context context = fragment.getContext();
        if (resource == 0 || context == null) {
            return null;
        }
        return AnimationUtils.loadAnimation(context, resource);
    }
}
