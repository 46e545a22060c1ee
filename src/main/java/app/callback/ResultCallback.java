package app.callback;

import result.Error;
import result.Result;

/**
 * Receives a result or an error; separate type from ResultListener.
 */
public interface ResultCallback {
    void onResult(Result result, Error error);
}
