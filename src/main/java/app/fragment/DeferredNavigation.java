/*
 * Captures one backward step (target page, path, callback and refresh flag); running it posts a
 * RetryNavigation on a new Handler tied to the current thread's looper, delaying the step by one
 * more queue turn.
 */
package app.fragment;

import android.os.Handler;

class DeferredNavigation implements Runnable {

    final HomeFragment homeFragment;
    final WebviewFragment fragment;
    final String path;
    final String callback;
    final boolean refresh;

    DeferredNavigation(
            HomeFragment homeFragment,
            WebviewFragment fragment,
            String path,
            String callback,
            boolean refresh) {
        this.homeFragment = homeFragment;
        this.fragment = fragment;
        this.path = path;
        this.callback = callback;
        this.refresh = refresh;
    }

    @Override
    public void run() {
        Handler rootHandler = new Handler();
        rootHandler.post(new RetryNavigation(this, rootHandler));
    }
}
