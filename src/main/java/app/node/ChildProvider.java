/*
 * Node that can return one of its children by integer index.
 */
package app.node;

public interface ChildProvider extends Node {
    Node getChild(int index);
}
