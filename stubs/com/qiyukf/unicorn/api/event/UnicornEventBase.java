/*
 * Stand-in for the Qiyu customer-service SDK (not served here): the app's handler of one kind of
 * chat event (for example a permission request). onEvent answers through the callback;
 * onDenyEvent is told the request was refused and returns whether it dealt with that.
 */
package com.qiyukf.unicorn.api.event;

import android.content.Context;

public interface UnicornEventBase<T> {
    void onEvent(T entry, Context context, EventCallback<T> callback);

    boolean onDenyEvent(Context context, T entry);
}
