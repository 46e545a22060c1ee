/*
 * Callback contract that receives a MessageEvent through one method.
 */
package app.messaging;

import messages.MessageEvent;

public interface MessageCallback {
    void onEvent(MessageEvent event);
}
