/*
 * Abstract class with no members, so subclasses inherit nothing from it.
 */
package com.mivotra.dejavu.view;

public abstract class DragListenerAdapter {
}
