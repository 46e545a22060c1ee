package com.mivotra.dejavu.model;

/**
 * Whether routes come from the local Rexxar server: always, never, or for the next load only.
 * code identifies a status when compared; message is what the developer panel shows.
 */
public enum RexxarLocalConfigStatus {
    CLOSE(0, "关闭"),
    OPEN(1, "开启"),
    OPEN_ONCE(2, "仅开启一次");

    private final int code;
    private final String message;

    RexxarLocalConfigStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
