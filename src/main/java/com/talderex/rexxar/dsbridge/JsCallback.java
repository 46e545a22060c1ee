package com.talderex.rexxar.dsbridge;

/**
 * Receives the page's reply to a callHandlerWithCallback call; callHandlerWithCallback stores
 * instances by callback id.
 */
public interface JsCallback {
    void onValue(Object value);
}
