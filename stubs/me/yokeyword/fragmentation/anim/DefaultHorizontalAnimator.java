// Stand-in for Fragmentation's DefaultHorizontalAnimator (me.yokeyword:fragmentationx, not served
// here): a push that slides the new page in from the right while the covered page shifts left.
package me.yokeyword.fragmentation.anim;

import me.yokeyword.fragmentation.R;

public class DefaultHorizontalAnimator extends FragmentAnimator {
    public DefaultHorizontalAnimator() {
        super(R.anim.v_fragment_enter, R.anim.h_fragment_exit,
                R.anim.h_fragment_pop_enter, R.anim.v_fragment_exit);
    }
}
