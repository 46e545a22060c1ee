package app.util;

import android.os.Bundle;

/**
 * The "warm_start_check_pending_push" event. EventBus keeps one sticky event per class, so this
 * one has a class of its own: posted while WebviewActivity is stopped, it does not take the place
 * of the warm-start NamedBundle posted just before it.
 */
public class PendingPushEvent extends NamedBundle {
    public PendingPushEvent(String name, Bundle extras) {
        super(name, extras);
    }
}
