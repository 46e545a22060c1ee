/*
 * Receives the single final result of an asynchronous bridge method.
 */
package com.talderex.rexxar.dsbridge;

public interface CompletionCallback {
    void onComplete(Object value);

}
