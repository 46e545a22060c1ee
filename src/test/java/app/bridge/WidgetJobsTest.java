package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import app.fragment.WebviewFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.king.zxing.CaptureHelper;
import com.mivotra.dejavu.activity.ScannerActivity;
import com.mivotra.dejavu.activity.WebviewActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J11-J14: the page loads a widget URL and its callback gets the answer. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    private ActivityController<WebviewActivity> controller;
    private WebView web;

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    private WebviewActivity open(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        controller = Robolectric.buildActivity(WebviewActivity.class).setup();
        settle();
        WebviewFragment page = (WebviewFragment) controller.get().getTopFragment();
        web = page.getWebview().getRexxarView().getWebView();
        return controller.get();
    }

    /** What the page does: it makes its web view load the widget URL. */
    private boolean load(String pathAndQuery) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dejavu://mivotra.com" + pathAndQuery);
    }

    private String lastJs() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** An answer coming back to the singleTask WebviewActivity while it is in the background. */
    private void deliver(Intent intent) {
        controller.pause().newIntent(intent).resume();
        settle();
    }

    private static byte[] qrFrame(String text, int size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] frame = new byte[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                frame[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    private static CaptureHelper helper(ScannerActivity scanner) throws Exception {
        Field field = ScannerActivity.class.getDeclaredField("captureHelper");
        field.setAccessible(true);
        return (CaptureHelper) field.get(scanner);
    }

    private static String rn(String data) {
        return "/widget/rn?module=BarcodeScanner&data=" + Uri.encode(data);
    }

    @Test
    public void scannerDecodesOneCodeForThePage() throws Exception {
        WebviewActivity activity = open(Manifest.permission.CAMERA);
        assertTrue(load(rn("{\"callback\":\"onScan\",\"properties\":{\"title\":\"Scan\"}}")));
        Intent toScanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), toScanner.getComponent().getClassName());

        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, toScanner).setup().get();
        assertTrue(helper(scanner).decodeFrame(qrFrame("ISBN 978-7-111", 200), 200, 200) != null);
        assertTrue(scanner.isFinishing());
        Intent back = shadowOf(scanner).getNextStartedActivity();
        assertEquals("SCAN_BARCODE_SUCCESS", back.getStringExtra("action"));

        deliver(back);
        assertEquals("window.onScan(\"{\\\"type\\\":\\\"QR_CODE\\\",\\\"code\\\":\\\"ISBN 978-7-111\\\"}\")", lastJs());
    }

    /** No camera: the permission is asked for (107) and no scanner opens; a frame without a code is not an answer. */
    @Test
    public void scannerWithoutCameraOrCode() throws Exception {
        WebviewActivity activity = open();
        String data = "{\"callback\":\"onScan\",\"properties\":{\"action\":\"forSale\"}}";
        assertTrue(load(rn(data)));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(107, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(load(rn(data)));
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertNull(helper(scanner).decodeFrame(new byte[200 * 200], 200, 200));
        assertTrue(!scanner.isFinishing());
        scanner.onDejavuLabelClick();
        Intent back = shadowOf(scanner).getNextStartedActivity();
        assertEquals("SCAN_BARCODE_FAILURE", back.getStringExtra("action"));
        deliver(back);
        assertEquals("window.onScan(\"{}\")", lastJs());
    }
}
