/*
 * Stand-in for the Qiyu customer-service SDK (not served here): the kinds of chat message, each
 * with the short tip a message list shows in place of content it cannot show as text.
 */
package com.qiyukf.nimlib.sdk.msg.constant;

public enum MsgTypeEnum {
    text(""),
    image("图片"),
    audio("语音"),
    video("视频"),
    file("文件");

    private final String sendMessageTip;

    MsgTypeEnum(String sendMessageTip) {
        this.sendMessageTip = sendMessageTip;
    }

    public String getSendMessageTip() {
        return sendMessageTip;
    }
}
