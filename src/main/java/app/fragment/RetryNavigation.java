/*
 * Carries out the deferred backward step: nothing happens without a target page. With both path
 * and callback set, it evaluates the callback on that page; otherwise, when refresh is set, it
 * queues a RetryRunnable on the same handler 200 ms later.
 */
package app.fragment;

import android.os.Handler;
import android.text.TextUtils;

class RetryNavigation implements Runnable {
    final DeferredNavigation deferred;
    final Handler handler;

    RetryNavigation(DeferredNavigation deferred, Handler handler) {
        this.deferred = deferred;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (deferred.fragment == null) return;

        if (!TextUtils.isEmpty(deferred.path) && !TextUtils.isEmpty(deferred.callback)) {
            deferred.fragment.evaluateJs(deferred.callback, deferred.path);
        } else if (deferred.refresh) {
            handler.postDelayed(new RetryRunnable(this), 200);
        }
    }
}
