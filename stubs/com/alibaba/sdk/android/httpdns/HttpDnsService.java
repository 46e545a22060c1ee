// Stand-in for the Aliyun HTTPDNS SDK (com.aliyun.ams:alicloud-android-httpdns), which no registry
// here serves. There is no HTTPDNS server here: lookups go through the system resolver.
package com.alibaba.sdk.android.httpdns;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HttpDnsService {
    private final String sessionId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    HttpDnsService() {
    }

    /**
     * Blocks while resolving. Null when the host does not resolve.
     */
    public HTTPDNSResult getHttpDnsResultForHostSync(String host) {
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            return null;
        }
        List<String> ips = new ArrayList<>();
        List<String> ipv6s = new ArrayList<>();
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address) {
                ips.add(address.getHostAddress());
            } else if (address instanceof Inet6Address) {
                ipv6s.add(address.getHostAddress());
            }
        }
        return new HTTPDNSResult(ips.toArray(new String[0]), ipv6s.toArray(new String[0]));
    }

    /** Identifies this process's lookups. */
    public String getSessionId() {
        return sessionId;
    }
}
