package app.util;

import android.os.Bundle;

/**
 * The one event the app posts on EventBus: a name saying what happened and its data (may be null).
 * Subscribers take NamedBundle (and so its subclass PendingPushEvent) and switch on name.
 */
public class NamedBundle {
    public String name;
    public Bundle extras;

    public NamedBundle(String name, Bundle extras) {
        this.name = name;
        this.extras = extras;
    }
}
