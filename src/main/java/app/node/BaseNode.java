/*
 * Abstract node type that adds nothing to its PendingPushEvent parent.
 */
package app.node;

public abstract class BaseNode extends PendingPushEvent {
}
