/*
 * Stand-in for the mPaaS framework (not served here): the context mPaaS hands its services; it
 * holds the application context.
 */
package com.alipay.mobile.framework;

import android.content.Context;

public class MicroApplicationContext {
    private final Context applicationContext;

    public MicroApplicationContext(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
