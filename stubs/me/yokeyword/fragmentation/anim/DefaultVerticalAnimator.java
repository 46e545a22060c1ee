// Stand-in for Fragmentation's DefaultVerticalAnimator (me.yokeyword:fragmentationx, not served
// here): the modal transition. The new page comes in with v_fragment_enter over a page that stays
// in place, and leaves with v_fragment_exit.
package me.yokeyword.fragmentation.anim;

import me.yokeyword.fragmentation.R;

public class DefaultVerticalAnimator extends FragmentAnimator {
    public DefaultVerticalAnimator() {
        super(R.anim.v_fragment_enter, R.anim.exit_no_anim, 0, R.anim.v_fragment_exit);
    }
}
