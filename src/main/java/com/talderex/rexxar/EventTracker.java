package com.talderex.rexxar;

import java.util.HashMap;

/**
 * Where DebugLogger sends events and log lines (the app's analytics).
 */
public interface EventTracker {
    void logEvent(String category, String action, String label);

    void logEventWithParams(String category, String action, String label, HashMap params);

    void log(String message);
}
