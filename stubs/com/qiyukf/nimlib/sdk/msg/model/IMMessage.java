/*
 * Stand-in for the Qiyu customer-service SDK (not served here): one chat message.
 */
package com.qiyukf.nimlib.sdk.msg.model;

import com.qiyukf.nimlib.sdk.msg.constant.MsgTypeEnum;

public interface IMMessage {
    MsgTypeEnum getMsgType();

    /** The text of a text message. */
    String getContent();

    /** When the message was sent, in milliseconds since the epoch. */
    long getTime();
}
