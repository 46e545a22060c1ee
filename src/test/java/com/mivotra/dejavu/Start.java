/*
 * Drives one launch of the app under Robolectric and prints each screen it reaches instead of
 * asserting. The splash is built and set up, and its pending main-looper work is run. If the
 * fragment manager holds the consent dialog, it is answered through its real buttons. The clock is
 * then advanced so the splash can start its next activity, which is rebuilt from the recorded
 * intent; if that screen holds a web view, the page's ready call is fed to its client and the
 * screen is printed again.
 */
package com.mivotra.dejavu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mivotra.dejavu.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts the app as its user does (`mvn -B -q test -Dtest=Start`): SplashActivity, with
 * MainApplication from the manifest, answers the consent dialog with -Danswer=agree (default) or
 * disagree, follows the splash to the next screen and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print("SplashActivity", splash);
        DialogFragment consent = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("LicenseDialogFragment");
        if (consent != null) {
            print("consent dialog", consent.getDialog().getWindow().getDecorView());
            // Any value but "disagree" agrees, including no property at all: equals on null is
            // false, so the negation is true.
            boolean agree = !"disagree".equals(System.getProperty("answer"));
            System.out.println("-> pressing " + (agree ? "Agree" : "Disagree"));
            consent.getDialog().findViewById(agree ? R.id.agree : R.id.disagree).performClick();
            if (!agree) {
                // Disagreeing raises a second, confirming AlertDialog; its negative button is the
                // one pressed, and the looper is idled so the work it posts runs.
                AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
                print("confirm dialog", confirm.getWindow().getDecorView());
                System.out.println("-> pressing " + confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
                confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Five seconds of virtual time let the splash's delayed start run; getNextStartedActivity
        // then removes the intent it recorded, or gives null if nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            System.out.println("-> the splash opened nothing");
            return;
        }
        System.out.println("-> opened " + next.getComponent().getClassName());
        // The target is loaded by name so whatever screen the splash chose can be built from the
        // same intent, extras included.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        print(screen.getClass().getSimpleName(), screen);
        WebView page = find(screen.getWindow().getDecorView());
        if (page != null) {
            // What the bundled page does once loaded (Robolectric runs no JavaScript): it reports ready.
            System.out.println("-> the page reports ready (/widget/sync)");
            page.getWebViewClient().shouldOverrideUrlLoading(page, "dejavu://mivotra.com/widget/sync");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            print(screen.getClass().getSimpleName(), screen);
        }
    }

    /**
     * Depth-first search for the first WebView under a view; the loop condition also checks for
     * ViewGroup, so a plain view runs it zero times and yields null.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void print(String title, Activity activity) {
        print(title, activity.getWindow().getDecorView());
    }

    private static void print(String title, View root) {
        System.out.println("== " + title);
        walk(root);
    }

    /**
     * Walks the whole tree depth first. A web view is reported even when hidden, with the last URL
     * it was told to load, while text views print only when shown and not empty, so hidden or
     * blank labels stay out.
     */
    private static void walk(View view) {
        if (view instanceof WebView) {
            System.out.println("web view " + view.getClass().getSimpleName() + (view.isShown() ? "" : " (hidden)")
                + " url: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
