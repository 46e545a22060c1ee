package app.callback;

import result.Error;
import result.Result;

/**
 * Receives a result and an error; ResultHandler implements it.
 */
public interface ResultListener {
    void onResult(Result result, Error error);
}
