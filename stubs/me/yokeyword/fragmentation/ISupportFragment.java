// Stand-in for Fragmentation's ISupportFragment (me.yokeyword:fragmentationx, not served here):
// what the page stack needs from each page it holds.
package me.yokeyword.fragmentation;

public interface ISupportFragment {
    /**
     * The page's transition state; app.task.TaskQueue reads the pop duration from it.
     */
    SupportFragmentDelegate getSupportDelegate();

    /**
     * The activity hands the back key to the top page first. True means the page used it.
     */
    boolean onBackPressedSupport();
}
