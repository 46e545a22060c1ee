/*
 * Decides what a back press does for fragments in a stack. With more than two back-stack entries
 * (and shouldConfirmExit true) the fragment pops. On a WebviewFragment otherwise, a second press
 * within exitIntervalMs sends the user to the home screen, and a first press shows a toast. An
 * exitEnabled flag, read through isActive, is set back to true whenever the fragment is shown
 * again.
 */
package app.fragment;

import android.content.Intent;
import android.widget.Toast;

import com.mivotra.dejavu.R;
import com.mivotra.dejavu.activity.WebviewActivity;

import app.base.BaseFragment;

public abstract class ExitConfirmFragment extends BaseFragment {
    private boolean exitEnabled = true;

    static int exitIntervalMs = 2000;
    private Long lastBackPressTime;

    private void showExitToast() {
        Toast.makeText((WebviewActivity)getActivity(), R.string.more_back_press_to_exit, Toast.LENGTH_SHORT).show();
    }

    protected boolean shouldConfirmExit() {
        return true;
    }

    /**
     * Example: presses at 0 ms and 1500 ms show a toast and then open the home screen. Presses at
     * 0 ms and 2500 ms show the toast twice, because the second press restarts the window.
     */
    protected void exitOnDoubleBack() {
        Long now = System.currentTimeMillis();
        if (lastBackPressTime == null || now - lastBackPressTime > exitIntervalMs) {
            lastBackPressTime = now;
            showExitToast();
        } else {
            try {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isActive()
    {
        return this.exitEnabled;
    }

    public void setActive(boolean value)
    {
        this.exitEnabled = value;
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true, so the press is never passed on, even when neither branch runs.
        if (getFragmentManager().getBackStackEntryCount() > 2 && shouldConfirmExit()) {
            pop();
        } else if (this instanceof WebviewFragment) {
            exitOnDoubleBack();
        }

        return true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // The page is active again (WebviewFragment accepts forwards) each time it is shown again.
        if (!hidden) {
            setActive(true);
        }
    }
}
