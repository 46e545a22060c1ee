/*
 * Same callback shape as ResultCallback, taking a Result and an Error.
 */
package app.callback;

import com.fm.openinstall.model.Error;
import com.fm.openinstall.model.Result;

public interface ResultListener {
    void onResult(Result result, Error error);
}
