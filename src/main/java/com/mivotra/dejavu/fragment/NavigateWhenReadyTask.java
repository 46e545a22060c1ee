/*
 * Delivers the pop result: with both path and callback non-empty it calls
 * callWebFunction(callback, path), so refresh is ignored. Otherwise a true refresh posts
 * ReloadWebviewTask 200 ms later. A null target ends it.
 */
package com.mivotra.dejavu.fragment;

import android.os.Handler;
import android.text.TextUtils;

class NavigateWhenReadyTask implements Runnable {
    final NavigateTask task;
    final Handler handler;

    NavigateWhenReadyTask(NavigateTask task, Handler handler) {
        this.task = task;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (task.fragment == null) {
            return;
        }
        if (!TextUtils.isEmpty(task.path) && !TextUtils.isEmpty(task.callback)) {
            task.fragment.callWebFunction(task.callback, task.path);
        } else if (task.refresh) {
            handler.postDelayed(new ReloadWebviewTask(this), 200);
        }
    }
}
