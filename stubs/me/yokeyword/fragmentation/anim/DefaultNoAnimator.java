// Stand-in for Fragmentation's DefaultNoAnimator (me.yokeyword:fragmentationx, not served here):
// pages change without animation.
package me.yokeyword.fragmentation.anim;

public class DefaultNoAnimator extends FragmentAnimator {
    public DefaultNoAnimator() {
        super(0, 0, 0, 0);
    }
}
