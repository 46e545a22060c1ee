// Stand-in for Fragmentation's SupportHelper (me.yokeyword:fragmentationx, not served here):
// lookups in a FragmentManager's page stack. Pages are the ISupportFragments among the added
// fragments, in the order they were added; other fragments (dialogs, embedded SDK fragments) are
// skipped.
package me.yokeyword.fragmentation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public class SupportHelper {
    private SupportHelper() {
    }

    /**
     * The page added last, or null when there is none.
     */
    public static ISupportFragment getTopFragment(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return null;
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof ISupportFragment && fragment.isAdded() && !fragment.isRemoving()) {
                return (ISupportFragment) fragment;
            }
        }
        return null;
    }

    /**
     * The page of the last back stack entry (entries are named after the tags of their pages),
     * which a pop removes next. It is still found while that pop is pending.
     */
    public static ISupportFragment getBackStackTopFragment(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return null;
        }
        int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            return null;
        }
        String name = fragmentManager.getBackStackEntryAt(count - 1).getName();
        Fragment fragment = name == null ? null : fragmentManager.findFragmentByTag(name);
        return fragment instanceof ISupportFragment ? (ISupportFragment) fragment : null;
    }

    /**
     * The page added just before the given one, or null for the first page or a page that is not
     * added.
     */
    public static ISupportFragment getPreFragment(Fragment fragment) {
        FragmentManager fragmentManager = fragment.getFragmentManager();
        if (fragmentManager == null) {
            return null;
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        int index = fragments.indexOf(fragment);
        for (int i = index - 1; i >= 0; i--) {
            Fragment pre = fragments.get(i);
            if (pre instanceof ISupportFragment && pre.isAdded() && !pre.isRemoving()) {
                return (ISupportFragment) pre;
            }
        }
        return null;
    }

    /**
     * The last added page of exactly this class, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ISupportFragment> T findFragment(FragmentManager fragmentManager, Class<T> fragmentClass) {
        if (fragmentManager == null) {
            return null;
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment.getClass() == fragmentClass && !fragment.isRemoving()) {
                return (T) fragment;
            }
        }
        return null;
    }
}
