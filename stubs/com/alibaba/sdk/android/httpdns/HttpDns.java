// Stand-in for the Aliyun HTTPDNS SDK (com.aliyun.ams:alicloud-android-httpdns), which no registry
// here serves: the entry point that hands out the one lookup service.
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

public class HttpDns {
    private static volatile HttpDnsService service;

    public static HttpDnsService getService(Context context) {
        if (service == null) {
            synchronized (HttpDns.class) {
                if (service == null) {
                    service = new HttpDnsService();
                }
            }
        }
        return service;
    }
}
