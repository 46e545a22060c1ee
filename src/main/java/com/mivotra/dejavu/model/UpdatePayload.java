/*
 * Holds only the path that an update refers to.
 */
package com.mivotra.dejavu.model;

public class UpdatePayload {
    public String path;
}
