/*
 * Forwards logging callbacks into LogManager: a calls logEvent and b calls logEventWithParams with
 * the arguments unchanged, while log(message) discards its message.
 */
package com.mivotra.dejavu.util;

import com.talderex.rexxar.utils.LoggerInterface;

import java.util.HashMap;

public class RexxarLogger implements LoggerInterface {

    @Override
    public void a(String site, String category, String key) {
        LogManager.getInstance().logEvent(site, category, key);
    }

    @Override
    public void b(String site, String category, String key, HashMap<String, String> extra) {
        LogManager.getInstance().logEventWithParams(site, category, key, extra);
    }

    @Override
    public void log(String message) {

    }
}
