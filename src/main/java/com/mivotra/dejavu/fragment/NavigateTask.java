/*
 * Holds a pop result (target WebviewFragment, path, callback, refresh) and, when run, posts a
 * NavigateWhenReadyTask to a Handler on the current thread's looper, which then acts on those
 * values.
 */
package com.mivotra.dejavu.fragment;

import android.os.Handler;

class NavigateTask implements Runnable {
    final WebviewFragment fragment;
    final String path;
    final String callback;
    final boolean refresh;

    NavigateTask(HomeFragment homeFragment, WebviewFragment from,
                 String path, String callback, boolean refresh) {
        this.fragment = from;
        this.path = path;
        this.callback = callback;
        this.refresh = refresh;
    }

    @Override
    public void run() {
        final Handler handler = new Handler();
        handler.post(new NavigateWhenReadyTask(this, handler));
    }
}
