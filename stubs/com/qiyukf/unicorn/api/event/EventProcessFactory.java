/*
 * Stand-in for the Qiyu customer-service SDK (not served here): gives the chat the app's handler
 * for an event type, or null to leave the event to the chat.
 */
package com.qiyukf.unicorn.api.event;

public interface EventProcessFactory {
    UnicornEventBase eventOf(int eventType);
}
