/*
 * Stand-in for the Qiyu customer-service SDK (not served here): where a chat was opened from (the
 * page's URL, title and custom data) and how it should be routed: staff, group, robot, VIP level,
 * quick entries, the product card to send.
 */
package com.qiyukf.unicorn.api;

import java.util.ArrayList;

public class ConsultSource {
    public final String uri;
    public final String title;
    public final String custom;

    public long staffId;
    public long groupId;
    public long robotId;
    public int vipLevel;
    public boolean robotFirst;
    public long faqGroupId;
    public String robotWelcomeMsgId;
    public boolean isSendProductonRobot;
    public ArrayList<QuickEntry> quickEntryList;
    public long groupTmpId;
    public String vipStaffid;
    public String vipStaffName;
    public String VIPStaffAvatarUrl;
    public String vipStaffWelcomeMsg;
    public String prompt;
    public ProductDetail productDetail;

    public ConsultSource(String uri, String title, String custom) {
        this.uri = uri;
        this.title = title;
        this.custom = custom;
    }
}
