/*
 * Base class for the app's Fragmentation SupportFragment screens, adding a press-twice-to-leave
 * rule and a visibility flag. j() calls y() when the fragment manager's f() is above 2. Otherwise,
 * for a WebviewFragment only, it runs handleDoubleBackExit, and it always returns true.
 */
package com.mivotra.dejavu.fragment;

import android.content.Intent;
import android.widget.Toast;

import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.WebviewActivity;

import me.yokeyword.fragmentation.SupportFragment;

public abstract class BaseFragment extends SupportFragment {

    private boolean hintVisible = true;

    /**
     * Null until the first press, which the null check treats as a press long ago.
     */
    private Long lastBackPressTime;
    /**
     * Milliseconds. It is static, so every instance shares the same interval.
     */
    static int backPressInterval = 2000;

    private void showExitToast() {
        Toast.makeText((WebviewActivity) getActivity(), R.string.more_back_press_to_exit, Toast.LENGTH_SHORT).show();
    }

    protected void handleDoubleBackExit() {
        Long current = System.currentTimeMillis();
        // Example: presses at 10000 and 11500 ms differ by 1500, which is not above 2000, so the
        // second one goes home. A gap of exactly 2000 also goes home. A gap of 2001 shows the
        // toast again and restarts the window.
        if (lastBackPressTime == null || current - lastBackPressTime > backPressInterval) {
            lastBackPressTime = current;
            showExitToast();
        } else {
            try {
                // Sends the user to the home screen with MAIN plus HOME. The activity itself is
                // not finished here.
                Intent home = new Intent("android.intent.action.MAIN");
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }


    public boolean getHintVisible() {
        return hintVisible;
    }

    public void setHintVisible(boolean hintVisible) {
        this.hintVisible = hintVisible;
    }

    @Override
    public boolean j() {
        if (getFragmentManager().f() > 2) {
            y();
        } else {
            if (this instanceof WebviewFragment) {
                handleDoubleBackExit();
            }
        }

        return true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Showing the fragment again sets the flag back to true, while hiding it leaves the
            // flag unchanged.
            setHintVisible(true);
        }
    }

}
