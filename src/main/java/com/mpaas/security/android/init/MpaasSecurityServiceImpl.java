/*
 * Sets up security modules when the service is created: each of two calls fetches a
 * trusted-terminal manager for the application context and a terminal key, asking it for the
 * static crypto module and then the safe signature module. The key is the configured auth code, or
 * a fixed literal when none is set.
 */
package com.mpaas.security.android.init;

import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.blueshield.ISafeSignatureModule;
import com.alipay.blueshield.IStaticCryptoModule;
import com.alipay.blueshield.TrustedTerminalManager;
import com.mpaas.security.android.api.DefaultSecurityManager;

public class MpaasSecurityServiceImpl extends MpaasSecurityService {

    // Falls back to the built-in key when none is configured
    private String getTerminalKey(){
        String defaultKey = DefaultSecurityManager.getAuthCode();
        // TextUtils.isEmpty covers both null and "", so either falls back to the literal.
        if (TextUtils.isEmpty(defaultKey)){
            return "abs_1222";
        }
        return defaultKey;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // getTerminalKey runs again for each call, so both lines read the auth code afresh.
        TrustedTerminalManager.getInstance(getMicroApplicationContext().getApplicationContext(), getTerminalKey()).getModule(IStaticCryptoModule.class);
        TrustedTerminalManager.getInstance(getMicroApplicationContext().getApplicationContext(), getTerminalKey()).getModule(ISafeSignatureModule.class);
    }

    /**
     * Nothing obtained in onCreate is released here.
     */
    @Override
    protected void onDestroy(Bundle bundle) {
    }
}
