/*
 * Adapts the ErrorHandler interface to the CrashReporter singleton: messages, exceptions and
 * throwables are forwarded to it, and logDebug discards its input.
 */
package app.util;

import com.talderex.rexxar.ErrorHandler;

/**
 * Error tracking and reporting capability
 */
public class ErrorReporter implements ErrorHandler {

    @Override
    public void logDebug(String message) {
    }

    @Override
    public void reportMessage(String message) {
        CrashReporter.getInstance().captureMessage(message);
    }

    @Override
    public void reportException(Exception e) {
        CrashReporter.getInstance().captureException(e);
    }

    @Override
    public void reportThrowable(Throwable e) {
        CrashReporter.getInstance().captureThrowable(e);
    }
}
