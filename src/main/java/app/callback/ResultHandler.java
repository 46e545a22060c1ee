/*
 * Filters results so that subclasses see only valid ones. handleValid runs only when there is no
 * error and the result is non-null and not invalid.
 */
package app.callback;

import com.fm.openinstall.model.Error;
import com.fm.openinstall.model.Result;

public abstract class ResultHandler implements ResultListener {

    public abstract void handleValid(Result rs);

    @Override
    public void onResult(Result rs, Error err) {
        if (err != null) {
            return;
        }
        if ((rs == null) || rs.isInvalid()) {
            return;
        }

        handleValid(rs);
    }

}
