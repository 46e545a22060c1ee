package app.fragment;

/**
 * Reloads the target web view; it is queued only when refresh was set.
 */
class RetryRunnable implements Runnable {

    final RetryNavigation navigation;

    RetryRunnable(RetryNavigation navigation) {
        this.navigation = navigation;
    }

    @Override
    public void run() {
        navigation.deferred.fragment.reloadWebview();
    }
}
