/*
 * Drives the page's widget URLs through a real WebviewActivity under Robolectric and checks the
 * JavaScript each answer evaluates in the page's web view. A test opens the activity with chosen
 * permissions and makes the WebViewClient take a widget URL. It then plays the other side: the
 * scanner, the pay entry activity, the location manager, the permission system or
 * PictureSelector's listener. Answers sent as intents reach the backgrounded activity through
 * pause, newIntent and resume. settle() runs queued main-looper work before lastJs() is read.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import app.fragment.NativeWebViewFragment;
import app.fragment.WebviewFragment;
import app.util.PermissionUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.king.zxing.CaptureHelper;
import com.mivotra.dejavu.MainApplication;
import com.mivotra.dejavu.activity.ScannerActivity;
import com.mivotra.dejavu.activity.WebviewActivity;
import com.mivotra.dejavu.staging.wxapi.WXPayEntryActivity;
import com.mivotra.dejavu.util.PermissionAndLicenseHelper;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import app.util.LoginSessionTest;
import app.util.WechatShareManager;

import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** J11-J14: the page loads a widget URL and its callback gets the answer. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    /**
     * Set by open() and ended in close(); it stays null in a test that never calls open(), which
     * close() checks for.
     */
    private ActivityController<WebviewActivity> controller;
    /**
     * The inner WebView of the top WebviewFragment, captured by open(); load(), lastJs() and the
     * bridge calls all go through its shadow.
     */
    private WebView web;

    /** Activities other tests left started are still on the shared EventBus and would take the answers. */
    @Before
    public void dropStaleActivities() throws Exception {
        // EventBus keeps its subscribers as the keys of this private map, so reflection is the way
        // to find every registered object.
        Field field = EventBus.class.getDeclaredField("typesBySubscriber");
        field.setAccessible(true);
        // The keys are copied first because unregister removes entries from that same map, which
        // would otherwise break the loop's iteration.
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) field.get(EventBus.getDefault())).keySet())) {
            if (subscriber instanceof Activity) {
                EventBus.getDefault().unregister(subscriber);
            }
        }
    }

    @After
    public void close() {
        // Runs the rest of the lifecycle in the platform's order so each test leaves no resumed
        // activity behind.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Only some tests set these properties; clearing them keeps every later test on the
        // defaults.
        System.clearProperty("dejavu.wechatAppId");
        System.clearProperty("dejavu.apiOrigin");
    }

    /**
     * Advances the main looper's clock by 400 ms ten times, four seconds in all, running delayed
     * work as it falls due; separate passes also let work posted by earlier work run.
     */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    /**
     * Permissions are granted before the activity is built, so the widget code finds them already
     * held; a call with none leaves them to be requested.
     */
    private WebviewActivity open(String... permissions) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        // PictureSelector's double-tap guard is static, and Robolectric's clock restarts in each test.
        Field lastClick = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        // Cleared before the activity exists, so no pick in this test is compared with a time left
        // from another test's clock.
        lastClick.set(null, 0L);
        // setup() takes the activity to resumed; settle() then lets the first page attach before
        // the top fragment is read, and the cast holds only if that fragment is a WebviewFragment.
        controller = Robolectric.buildActivity(WebviewActivity.class).setup();
        settle();
        WebviewFragment page = (WebviewFragment) controller.get().getTopFragment();
        // This is the WebView whose shadow records the client, the evaluated scripts and the
        // JavaScript interfaces.
        web = page.getWebview().getRexxarView().getWebView();
        return controller.get();
    }

    /** What the page does: it makes its web view load the widget URL. */
    private boolean load(String pathAndQuery) {
        // Calls the installed client directly with the app's own scheme and host in front; a true
        // result means the client handled the URL itself instead of letting the view load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dejavu://mivotra.com" + pathAndQuery);
    }

    private String lastJs() {
        // The shadow keeps only the latest script, so each check reads the answer of the most
        // recent step; it is null until a script has run.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** An answer coming back to the singleTask WebviewActivity while it is in the background. */
    private void deliver(Intent intent) {
        // Pausing first puts the activity in the background as if another screen were on top;
        // newIntent reaches onNewIntent, and resume with settle lets the answer's script run.
        controller.pause().newIntent(intent).resume();
        settle();
    }

    /**
     * Builds a luminance frame, one byte per pixel in row-major order: dark modules become 0 and
     * light ones 255 (stored as the byte -1). For size 200, pixel x=3, y=2 sits at index 2*200+3 =
     * 403.
     */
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
        // captureHelper is private, so reflection reads it and frames go straight to its decoder
        // with no camera.
        Field field = ScannerActivity.class.getDeclaredField("captureHelper");
        field.setAccessible(true);
        return (CaptureHelper) field.get(scanner);
    }

    private static String rn(String data) {
        // Uri.encode escapes the JSON's quotes and braces so the whole object travels as one query
        // value.
        return "/widget/rn?module=BarcodeScanner&data=" + Uri.encode(data);
    }

    @Test
    public void scannerDecodesOneCodeForThePage() throws Exception {
        WebviewActivity activity = open(Manifest.permission.CAMERA);
        // With the camera already granted, handling this URL starts ScannerActivity at once.
        assertTrue(load(rn("{\"callback\":\"onScan\",\"properties\":{\"title\":\"Scan\"}}")));
        Intent toScanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), toScanner.getComponent().getClassName());

        // The scanner is built from the exact intent the page's activity started, so it gets
        // whatever extras that side put on it.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, toScanner).setup().get();
        // decodeFrame returns non-null only when the frame holds a code, and this 200x200 frame
        // does.
        assertTrue(helper(scanner).decodeFrame(qrFrame("ISBN 978-7-111", 200), 200, 200) != null);
        assertTrue(scanner.isFinishing());
        Intent back = shadowOf(scanner).getNextStartedActivity();
        assertEquals("SCAN_BARCODE_SUCCESS", back.getStringExtra("action"));

        deliver(back);
        // The result JSON is itself passed as a JS string, hence the double escaping around the
        // format name and the code text.
        assertEquals("window.onScan(\"{\\\"type\\\":\\\"QR_CODE\\\",\\\"code\\\":\\\"ISBN 978-7-111\\\"}\")", lastJs());
    }

    /** No camera: the permission is asked for (107) and no scanner opens; a frame without a code is not an answer. */
    @Test
    public void scannerWithoutCameraOrCode() throws Exception {
        WebviewActivity activity = open();
        String data = "{\"callback\":\"onScan\",\"properties\":{\"action\":\"forSale\"}}";
        assertTrue(load(rn(data)));
        // Without the camera the only started intent is the system permission request; the null
        // next shows no scanner was opened as well.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(107, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granting now and loading the same URL again takes the path that opens the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(load(rn(data)));
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // An all-zero frame holds no code, so decodeFrame returns null and the scanner stays open.
        assertNull(helper(scanner).decodeFrame(new byte[200 * 200], 200, 200));
        assertTrue(!scanner.isFinishing());
        // The label click sends the failure action back, which the page receives as an empty
        // object.
        scanner.onDejavuLabelClick();
        Intent back = shadowOf(scanner).getNextStartedActivity();
        assertEquals("SCAN_BARCODE_FAILURE", back.getStringExtra("action"));
        deliver(back);
        assertEquals("window.onScan(\"{}\")", lastJs());

        // An answer that comes while a web page of the site is on top is for no page there.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.bookshop.example/help"));
        settle();
        // The same failure intent is delivered again; the check is only that the site page stays
        // on top.
        deliver(back);
        assertTrue(activity.getTopFragment() instanceof NativeWebViewFragment);
    }

    private void waitForJs(String prefix) throws Exception {
        // Polls up to 100 times, 20 ms apart, about two seconds of real time; on timeout it
        // returns quietly and the caller's assertion fails instead.
        for (int i = 0; i < 100 && (lastJs() == null || !lastJs().startsWith(prefix)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The Alipay stand-in answers unpaid (4000); without an order the answer is 4001. */
    @Test
    public void alipayAnswersThePage() throws Exception {
        open();
        assertTrue(load("/widget/pay?method=alipay_app_android&callback=onPay&param="
                + Uri.encode("{\"order_info\":\"app_id=1&biz_content=x&sign=s\"}")));
        waitForJs("window.onPay");
        assertEquals("window.onPay(\"{\\\"result\\\":\\\"PAY_FAILURE\\\",\\\"code\\\":4000,\\\"method\\\":\\\"alipay\\\"}\")", lastJs());

        assertTrue(load("/widget/pay?method=alipay_app_android&callback=onPay2"));
        waitForJs("window.onPay2");
        assertTrue(lastJs(), lastJs().contains("PAY_FAILURE\\\",\\\"code\\\":4001"));
    }

    /** WeChat pay: the PayReq goes to the SDK, the WX pay entry's answer reaches the page once it is back. */
    @Test
    public void wechatPayAnswerReachesThePage() throws Exception {
        open();
        // A later launch after consent: the app starts the WeChat SDK (setting wechatAppId).
        System.setProperty("dejavu.wechatAppId", "wx0000test");
        PermissionAndLicenseHelper.markPermissionIntroShown(RuntimeEnvironment.getApplication());
        ((MainApplication) RuntimeEnvironment.getApplication()).initThirdPartySdks(true, false, false);
        String param = Uri.encode("{\"appId\":\"wx0000test\",\"partnerId\":\"p\",\"prepayId\":\"wx1\","
                + "\"packageValue\":\"Sign=WXPay\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"sign\":\"s\"}");
        assertTrue(load("/widget/pay?method=wechat_app_android&callback=onWx&param=" + param));
        // The pay tag holds the callback the next pay answer goes to, and it is set as soon as the
        // URL is handled, before any answer.
        assertEquals("onWx", WechatShareManager.getInstance().getPayTag());

        // ERR_OK comes out as PAY_DONE with code 0; the cancel below comes out as PAY_FAILURE
        // carrying its own code.
        deliver(payEntryAnswer(BaseResp.ErrCode.ERR_OK));
        assertEquals("window.onWx(\"{\\\"result\\\":\\\"PAY_DONE\\\",\\\"code\\\":0,\\\"method\\\":\\\"wechat\\\"}\")", lastJs());

        // A second pay under a new callback name replaces the tag, so the cancel answer reaches
        // onWx2 and not onWx.
        assertTrue(load("/widget/pay?method=wechat_app_android&callback=onWx2&param=" + param));
        deliver(payEntryAnswer(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("window.onWx2(\"{\\\"result\\\":\\\"PAY_FAILURE\\\",\\\"code\\\":-2,\\\"method\\\":\\\"wechat\\\"}\")", lastJs());
    }

    /** WeChat answers the pay entry it names; the entry hands the response on to WebviewActivity. */
    private static Intent payEntryAnswer(int errCode) throws Exception {
        // The entry activity must finish itself, and its one started intent is what gets delivered
        // to WebviewActivity.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, LoginSessionTest.fromWechat(resp, "WXPayEntryActivity")).setup().get();
        assertTrue(entry.isFinishing());
        return shadowOf(entry).getNextStartedActivity();
    }

    private LocationManager locationManager() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is the one the simulated fix names, so it is enabled before the
        // page asks.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return manager;
    }

    @Test
    public void locationFixReachesThePage() throws Exception {
        open(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = locationManager();
        // The 5000 ms timeout is longer than settle()'s four seconds of looper time, so the answer
        // here can come only from the fix.
        assertTrue(load("/widget/location?method=getCurrentLocation&accuracy=coarse&timeout=5000&callback=onLoc"));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        fix.setAccuracy(30f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        settle();
        String js = lastJs();
        // Only parts of the answer are checked, since the numbers' formatting and the other fields
        // are not pinned down here.
        assertTrue(js, js.startsWith("window.onLoc(") && js.contains("CURRENT_LOCATION_DONE")
                && js.contains("31.25") && js.contains("121.5"));
    }

    /** No fix before the timeout; then a refused permission (not to be asked again). */
    @Test
    public void locationFailsByTimeoutOrRefusal() throws Exception {
        WebviewActivity activity = open(Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager();
        // With a 1000 ms timeout and no fix, settle()'s four seconds pass it, so the answer must
        // be the timeout failure.
        assertTrue(load("/widget/location?method=getCurrentLocation&accuracy=coarse&timeout=1000&callback=onLoc"));
        settle();
        assertTrue(lastJs(), lastJs().startsWith("window.onLoc(") && lastJs().contains("CURRENT_LOCATION_FAILURE")
                && lastJs().contains("REQUEST_TIMEOUT"));

        // Once the permission is denied, the request goes to the system, and the test gives the
        // answer by calling onRequestPermissionsResult directly.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(load("/widget/location?method=getCurrentLocation&accuracy=coarse&callback=onLoc2"));
        assertEquals(106, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(106, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertTrue(lastJs(), lastJs().startsWith("window.onLoc2(") && lastJs().contains("PERMISSION_PERMANENTLY_DENIED"));
    }

    /**
     * The user allows the camera, then the photos, and picks one in PictureSelector; the widget's
     * path uploads it and the page gets the server's answer. The next pick is not refused.
     */
    @Test
    public void imagePickUploadsForThePage() throws Exception {
        // The server answers one upload; its URL, with a trailing slash, becomes the API origin
        // the upload is sent to.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"url\":\"https://img.example/1.png\"}"));
        server.start();
        System.setProperty("dejavu.apiOrigin", server.url("/").toString());
        WebviewActivity activity = open();
        assertTrue(load("/widget/image?capture=false&imageCount=1&callback=onImage"));
        // Camera is asked for first and storage second, each in its own request; allow() answers
        // each so the next request is made.
        for (String permission : new String[]{Manifest.permission.CAMERA, PermissionUtils.getStoragePermission()}) {
            assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            allow(activity);
        }

        File photo = pickPhoto();

        // takeRequest waits up to five seconds and returns null on timeout, which would then fail
        // at getPath.
        RecordedRequest upload = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/upload", upload.getPath());
        // The body size equals the file size, so the photo bytes are the whole body with nothing
        // wrapped around them.
        assertEquals(photo.length(), upload.getBodySize());
        waitForJs("window.onImage");
        // The server's slashes are escaped twice: org.json writes / as \/, and the result is then
        // placed inside a JS string.
        assertEquals("window.onImage(\"{\\\"data\\\":{\\\"url\\\":\\\"https:\\\\\\/\\\\\\/img.example\\\\\\/1.png\\\"},\\\"result\\\":\\\"IMAGE_SUCCESS\\\"}\")", lastJs());
        server.shutdown();

        // The second pick goes through the bridge rather than a widget URL; its success shows the
        // first pick left nothing that refuses the next.
        selectImage();
        pickPhoto();
        assertTrue(lastJs(), lastJs().startsWith("dscb7(") && lastJs().contains("IMAGE_SUCCESS"));
    }

    /** Camera refused: the code's answer is the dialog pointing to the app settings; the page gets nothing. */
    @Test
    public void imagePickWithoutCamera() throws Exception {
        WebviewActivity activity = open();
        assertTrue(load("/widget/image?capture=true&imageCount=1&callback=onImage"));
        // The denial is given by calling onRequestPermissionsResult with the request code the
        // activity used.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        // The cast holds only if the latest dialog is an appcompat AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // String.valueOf turns a null script into text, so the check also holds when nothing was
        // evaluated.
        assertTrue(!String.valueOf(lastJs()).contains("onImage"));
    }

    /** The system answers the activity's last permission request as the user allowed it. */
    private static void allow(Activity activity) {
        // Grants what was asked and builds the result intent the platform sends back; a new int
        // array is all zeros, which is PERMISSION_GRANTED for each name.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(asked);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.length]);
        // dispatchRequestPermissionsResult is hidden in Activity, so reflection calls it with the
        // last request code, as the system would on the user's answer.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, shadowOf(activity).getLastRequestedPermission().requestCode),
                ClassParameter.from(Intent.class, answer));
    }

    /** The user picks a photo in PictureSelector's screen: the library answers the listener it was given. */
    private static File pickPhoto() throws Exception {
        // Writes a real 4x4 PNG to the cache dir so both the upload and base64 paths have a file
        // to read; each call overwrites the same file.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalMedia media = new LocalMedia();
        media.setRealPath(photo.getPath());
        // Calls the result listener that the opening code gave PictureSelector, as the library
        // would after a choice; a pick request must have set it first.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(new ArrayList<>(Arrays.asList(media)));
        return photo;
    }

    /** The page's bridge call selectImage from the gallery, answered through callback stub dscb7. */
    private void selectImage() throws Exception {
        // _dsbridge is the JavaScript interface object on the web view; its call method is found
        // by reflection and made accessible.
        Object bridge = shadowOf(web).getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        // The nested data string carries the options, and _dscbstub names the function the answer
        // is evaluated into.
        call.invoke(bridge, "_nativeDejavu.selectImage", "{\"data\":\"{\\\"capture\\\":false}\",\"_dscbstub\":\"dscb7\"}");
    }

    /** The page's bridge call selectImage gets the picked photo as base64. */
    @Test
    public void imagePickAnswersBase64ThroughTheBridge() throws Exception {
        open(Manifest.permission.CAMERA, PermissionUtils.getStoragePermission());
        selectImage();
        pickPhoto();
        String js = lastJs();
        assertTrue(js, js.startsWith("dscb7(") && js.contains("IMAGE_SUCCESS"));
        // The script has the form dscb7(<json>.data); substring(6, ...) skips the six characters
        // of "dscb7(" and stops before ".data);", and the outer data field is itself JSON whose
        // data field holds the base64.
        String base64 = new JSONObject(new JSONObject(js.substring(6, js.indexOf(".data);"))).getString("data")).getString("data");
        // NO_WRAP matches base64 without line breaks; the decoded bytes are the PNG, and a width
        // of 4 shows it is the photo picked.
        Bitmap image = BitmapFactory.decodeByteArray(Base64.decode(base64, Base64.NO_WRAP), 0, Base64.decode(base64, Base64.NO_WRAP).length);
        assertEquals(4, image.getWidth());
    }
}
