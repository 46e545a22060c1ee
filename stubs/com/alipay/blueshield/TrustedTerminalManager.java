/*
 * Stand-in for the mPaaS security guard (com.alipay.blueshield, not served here): one manager per
 * auth key, handing out the security modules (one instance per module type).
 */
package com.alipay.blueshield;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class TrustedTerminalManager {
    private static final Map<String, TrustedTerminalManager> managers = new HashMap<>();
    private final Map<Class<?>, Object> modules = new HashMap<>();

    private TrustedTerminalManager() {
    }

    public static synchronized TrustedTerminalManager getInstance(Context context, String authCode) {
        TrustedTerminalManager manager = managers.get(authCode);
        if (manager == null) {
            manager = new TrustedTerminalManager();
            managers.put(authCode, manager);
        }
        return manager;
    }

    public synchronized <T> T getModule(Class<T> moduleClass) {
        Object module = modules.get(moduleClass);
        if (module == null) {
            if (moduleClass == IStaticCryptoModule.class) {
                module = new IStaticCryptoModule() {
                };
            } else if (moduleClass == ISafeSignatureModule.class) {
                module = new ISafeSignatureModule() {
                };
            } else {
                return null;
            }
            modules.put(moduleClass, module);
        }
        return moduleClass.cast(module);
    }
}
