// Stand-in for the Aliyun HTTPDNS SDK (com.aliyun.ams:alicloud-android-httpdns), which no registry
// here serves: the answer of one lookup.
package com.alibaba.sdk.android.httpdns;

public class HTTPDNSResult {
    private final String[] ips;
    private final String[] ipv6s;

    public HTTPDNSResult(String[] ips, String[] ipv6s) {
        this.ips = ips;
        this.ipv6s = ipv6s;
    }

    /** IPv4 addresses, possibly empty. */
    public String[] getIps() {
        return ips;
    }

    /** IPv6 addresses, possibly empty. */
    public String[] getIpv6s() {
        return ipv6s;
    }
}
