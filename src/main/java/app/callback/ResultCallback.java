/*
 * Callback that receives a Result or an Error from the openinstall model.
 */
package app.callback;

import com.fm.openinstall.model.Error;
import com.fm.openinstall.model.Result;

public interface ResultCallback {
    void onResult(Result result, Error error);
}
