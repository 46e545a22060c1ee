/*
 * Describes a backward navigation: a target path, a path to pop to, a refresh flag and a callback.
 */
package com.mivotra.dejavu.model;

public class BackwardPayload {
    public String path;

    public String popToPath;

    public Boolean refresh;

    public String callback;

    /**
     * Returns a new instance with the same four field values.
     */
    public BackwardPayload copy() {
        BackwardPayload payload = new BackwardPayload();
        payload.path = path;
        payload.popToPath = popToPath;
        payload.refresh = refresh;
        payload.callback = callback;

        return payload;
    }
}
