/*
 * Callback with no arguments for reporting whether an operation succeeded or failed.
 */
package com.mivotra.dejavu.util;

public interface LocalRexxarCallback {
    void onSuccess();
    void onFailure();
}
