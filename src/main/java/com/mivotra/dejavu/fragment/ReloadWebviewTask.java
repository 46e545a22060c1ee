package com.mivotra.dejavu.fragment;

/**
 * Runs 200 ms after NavigateWhenReadyTask when refresh is set and no callback applies. It calls
 * reloadWebview on that task's fragment.
 */
class ReloadWebviewTask implements Runnable {
    final NavigateWhenReadyTask readyTask;

    ReloadWebviewTask(NavigateWhenReadyTask readyTask) {
        this.readyTask = readyTask;
    }

    @Override
    public void run() {
        readyTask.task.fragment.reloadWebview();
    }
}
