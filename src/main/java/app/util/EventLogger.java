/*
 * Implements EventTracker by passing each event to LogManager; logEvent sends null params and log
 * ignores its input.
 */
package app.util;

import android.text.TextUtils;

import java.util.HashMap;

import com.mivotra.dejavu.util.LogManager;

import com.talderex.rexxar.EventTracker;

/**
 * Central event tracking capability
 */
public class EventLogger implements EventTracker {

    @Override
    public void logEvent(String category, String action, String label) {
        logEventWithParams(category, action, label, null);
    }

    @Override
    public void logEventWithParams(String category, String action, String label, HashMap params) {
        // app_network_error events also record their label as a certificate failure in
        // NetworkConfig, which RouteUpdateManager reads before retrying a failed refresh.
        if (TextUtils.equals(category, "app_network_error")) {
            NetworkConfig.markCertificateFailure(label);
        }
        LogManager.getInstance().logEventWithParams(category, action, label, params);
    }

    @Override
    public void log(String s) {
    }
}
