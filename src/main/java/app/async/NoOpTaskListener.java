/*
 * Implements every TaskListener callback as an empty method, so a caller can pass it when it needs
 * no reaction to results, failures or events.
 */
package app.async;

import android.os.Bundle;

public class NoOpTaskListener implements TaskListener {

    @Override
    public void onEventStart(String event, Bundle data) {
    }

    @Override
    public void onEventEnd(String event, Bundle data) {
    }

    @Override
    public void onResult(Object object, Bundle data) {
    }

    @Override
    public void onEventCancel(String event, Bundle data) {
    }

    @Override
    public void onFailure(Throwable e, Bundle data) {
    }

}
