/*
 * Contract for handling one Message with an Android Context.
 */
package app.messaging;

import android.content.Context;

import messages.Message;

public interface MessageProcessor {
    void processMessage(Context context, Message message);
}
