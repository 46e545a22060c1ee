/*
 * Receives a task's result or failure, and its start, end and cancel events, each with a Bundle of
 * data.
 */
package app.async;

import android.os.Bundle;

public interface TaskListener {
    void onResult(Object result, Bundle data);
    void onFailure(Throwable e, Bundle data);
    void onEventStart(String event, Bundle data);
    void onEventEnd(String event, Bundle data);
    void onEventCancel(String event, Bundle data);
}
