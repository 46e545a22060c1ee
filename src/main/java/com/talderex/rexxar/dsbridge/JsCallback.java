package com.talderex.rexxar.dsbridge;

/**
 * Declares no methods; callHandlerWithCallback stores instances by callback id.
 */
public interface JsCallback {
}
