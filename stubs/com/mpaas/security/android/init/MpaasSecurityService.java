/*
 * Stand-in for the mPaaS security component (not served here): the base of the service mPaaS
 * starts for security. create/destroy run its lifecycle with the framework's context.
 */
package com.mpaas.security.android.init;

import android.os.Bundle;

import com.alipay.mobile.framework.MicroApplicationContext;

public abstract class MpaasSecurityService {
    private MicroApplicationContext microApplicationContext;

    public MicroApplicationContext getMicroApplicationContext() {
        return microApplicationContext;
    }

    public void create(MicroApplicationContext context, Bundle bundle) {
        microApplicationContext = context;
        onCreate(bundle);
    }

    public void destroy(Bundle bundle) {
        onDestroy(bundle);
    }

    protected abstract void onCreate(Bundle bundle);

    protected abstract void onDestroy(Bundle bundle);
}
