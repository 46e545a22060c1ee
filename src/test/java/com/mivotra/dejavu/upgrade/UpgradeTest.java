/*
 * Runs the app's start-up upgrade check against the local MockWebServer kept by AppRun. setUp
 * builds the AppRun and points the "dejavu.upgradeUrl" system property at that server's /upgrade
 * path, and tearDown clears it again. Each test puts its canned responses into run.answers by path
 * before AppRun.startApp, because the check is sent while the app starts. AppRun.settle then lets
 * the pending work finish before any dialog or request is inspected.
 */
package com.mivotra.dejavu.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivotra.dejavu.AppRun;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;

import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J20: WebviewActivity's upgrade check asks the "upgradeUrl" setting (the mPaaS stand-in); a new
 * version shows the upgrade dialog, then the download progress and the install prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // This has to be set before startApp, since the app reads the check's URL from this
        // property.
        System.setProperty("dejavu.upgradeUrl", run.server.url("/upgrade").toString());
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so the loopback URL does not carry over into other tests running in the same
        // JVM.
        System.clearProperty("dejavu.upgradeUrl");
        run.close();
    }

    @Test
    public void newVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // ClientUpgradeRes.hasNewVersion counts 202 as a new version. downloadURL points the
        // download at this same server's /app.apk.
        run.answers.put("/upgrade", new MockResponse().setBody("{\"resultStatus\":202,\"guideMemo\":\"A new shelf\",\"downloadURL\":\""
                + run.server.url("/app.apk") + "\"}"));
        // 64 * 1024 = 65536 zero bytes, the exact length checked on the saved file further down.
        run.answers.put("/app.apk", new MockResponse().setBody(new Buffer().write(new byte[64 * 1024])));
        AppRun.startApp();
        AppRun.settle();

        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals("A new shelf", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Accepting the offer starts the download, and settle waits for it to end.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();

        // The download's progress dialog went up and was closed; the install prompt shows.
        ProgressDialog progress = null;
        // By now getLatestDialog is the install prompt, so the progress dialog is found by
        // scanning every dialog shown. The loop keeps the last ProgressDialog it meets.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            progress = shown instanceof ProgressDialog ? (ProgressDialog) shown : progress;
        }
        assertTrue(progress != null && !progress.isShowing());
        AlertDialog install = (AlertDialog) ShadowDialog.getLatestDialog();
        // Being a different object from the offer shows that a second dialog was opened.
        assertTrue(install != offer && install.isShowing());
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "upgrade.apk");
        assertEquals(64 * 1024, apk.length());
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // This is the URI FileProvider gives for cacheDir/upgrade.apk under the package's
        // ".fileprovider" authority, the same one UpdateUtils.installApk uses.
        assertEquals("content://com.mivotra.dejavu.fileprovider/cache/upgrade.apk", installer.getData().toString());
    }

    @Test
    public void noNewVersionShowsNothing() throws Exception {
        // 201 is none of 202, 203, 204 or 206, so hasNewVersion is false.
        run.answers.put("/upgrade", new MockResponse().setBody("{\"resultStatus\":201}"));
        AppRun.startApp();
        AppRun.settle();
        assertEquals(1, run.on("/upgrade").size());
        // getLatestDialog may return null here, and null is not an instance of AlertDialog, so
        // this also passes when no dialog was shown at all.
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof AlertDialog));
    }
}
