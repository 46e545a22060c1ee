/*
 * Stand-in for the Qiyu customer-service SDK (not served here): the answer to an asynchronous
 * request such as setting the chat user.
 */
package com.qiyukf.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T param);

    /** The request was refused; code says why. */
    void onFailed(int code);

    void onException(Throwable exception);
}
