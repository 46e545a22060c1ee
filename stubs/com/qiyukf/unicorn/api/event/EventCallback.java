/*
 * Stand-in for the Qiyu customer-service SDK (not served here): how the app answers an event the
 * chat handed to it: go on with it, or stop it.
 */
package com.qiyukf.unicorn.api.event;

public interface EventCallback<T> {
    void onProcessEventSuccess(T entry);

    void onInterceptEvent();
}
