package app.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * A guess whether the app runs on an emulator, from the build properties the emulators set (and
 * the operator name they report). Reads no hardware ids and needs no permission.
 */
public class EmulatorDetector {

    public static boolean isEmulator(Context context) {
        if (isEmulatorBuild()) {
            return true;
        }
        if (context != null) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The stock emulator's simulated network is named "Android".
                if (tm != null && "android".equalsIgnoreCase(tm.getNetworkOperatorName())) {
                    return true;
                }
            } catch (Exception e) {
                // no telephony: decide by the build alone
            }
        }
        return false;
    }

    private static boolean isEmulatorBuild() {
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String manufacturer = String.valueOf(Build.MANUFACTURER);
        String brand = String.valueOf(Build.BRAND);
        String device = String.valueOf(Build.DEVICE);
        String product = String.valueOf(Build.PRODUCT);
        String hardware = String.valueOf(Build.HARDWARE);
        return fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for")
                || manufacturer.contains("Genymotion")
                || (brand.startsWith("generic") && device.startsWith("generic"))
                || product.contains("sdk")
                || product.contains("emulator")
                || product.contains("simulator")
                || hardware.contains("goldfish")
                || hardware.contains("ranchu")
                || hardware.contains("vbox");
    }

    /**
     * The build properties the guess reads, as query parameters, e.g.
     * "fingerprint=...&model=...&manufacturer=...&brand=...&device=...&product=...&hardware=...".
     */
    public static String getDetailsString() {
        return "fingerprint=" + Build.FINGERPRINT
                + "&model=" + Build.MODEL
                + "&manufacturer=" + Build.MANUFACTURER
                + "&brand=" + Build.BRAND
                + "&device=" + Build.DEVICE
                + "&product=" + Build.PRODUCT
                + "&hardware=" + Build.HARDWARE;
    }
}
