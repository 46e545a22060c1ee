// Stand-in for Fragmentation's FragmentAnimator (me.yokeyword:fragmentationx, not served here):
// the four animation resources of a page transition. 0 means no animation.
package me.yokeyword.fragmentation.anim;

/**
 * enter: the started page coming in; exit: the page it covers; popEnter: that page coming back
 * when the started page is popped; popExit: the started page leaving on pop.
 */
public class FragmentAnimator {
    protected int enter;
    protected int exit;
    protected int popEnter;
    protected int popExit;

    public FragmentAnimator() {
    }

    public FragmentAnimator(int enter, int exit, int popEnter, int popExit) {
        this.enter = enter;
        this.exit = exit;
        this.popEnter = popEnter;
        this.popExit = popExit;
    }

    public int getEnter() {
        return enter;
    }

    public FragmentAnimator setEnter(int enter) {
        this.enter = enter;
        return this;
    }

    public int getExit() {
        return exit;
    }

    public int getPopEnter() {
        return popEnter;
    }

    public int getPopExit() {
        return popExit;
    }
}
