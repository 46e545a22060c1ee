/*
 * Kinds of right-hand button: share, done or cancel.
 */
package com.mivotra.dejavu.model;

public enum RightButton {
    share, done, cancel
}
