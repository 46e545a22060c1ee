/*
 * A named Callable that carries a Bundle of extra values. The put methods chain by returning the
 * same task, and each of them, like getExtras, creates the Bundle on demand when it is null, so
 * passing a null Bundle to the constructor does not break later calls.
 */
package app.async;

import android.os.Bundle;

import java.util.concurrent.Callable;

public abstract class ExtrasTask implements Callable {

    private String name;
    private Bundle extras;

    /**
     * Starts with an empty Bundle rather than null.
     */
    public ExtrasTask(String name) {
        this(name, new Bundle());
    }

    public ExtrasTask(String name, Bundle extras) {
        this.name = name;
        this.extras = extras;
    }

    public String getName() {
        return name;
    }

    public Bundle getExtras() {
        if (this.extras == null) {
            this.extras = new Bundle();
        }
        return this.extras;
    }

    public ExtrasTask putInt(String name, int value) {
        if (this.extras == null) {
            this.extras = new Bundle();
        }
        extras.putInt(name, value);
        return this;
    }

    public ExtrasTask putLong(String name, long value) {
        if (this.extras == null) {
            this.extras = new Bundle();
        }
        extras.putLong(name, value);
        return this;
    }

    public ExtrasTask putString(String name, String value) {
        if (this.extras == null) {
            this.extras = new Bundle();
        }
        extras.putString(name, value);
        return this;
    }

    /**
     * Keys already present are overwritten by the entries in b.
     */
    public ExtrasTask putAll(Bundle b) {
        if (this.extras == null) {
            this.extras = new Bundle();
        }
        extras.putAll(b);
        return this;
    }
}
