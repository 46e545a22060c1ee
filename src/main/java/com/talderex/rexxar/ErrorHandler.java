package com.talderex.rexxar;

/**
 * Where DebugLogger sends breadcrumbs, messages and exceptions (the app's crash reporter).
 */
public interface ErrorHandler {
    void logDebug(String message);

    void reportMessage(String message);

    void reportException(Exception e);

    void reportThrowable(Throwable e);
}
