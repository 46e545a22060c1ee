/*
 * OkHttp DNS resolver that sends app-domain lookups through HttpDnsHelper while NetworkConfig
 * reports a certificate failure, and uses Dns.SYSTEM in every other case. IPv4 results are added
 * before IPv6 results. An analytics event records the lookup when the host is the app host or the
 * lookup took over 10 ms. If the helper returns nothing, or no address could be parsed, the system
 * resolver is used instead.
 */
package net.landevex;

import app.util.AnalyticsEvents;
import app.util.HttpDnsHelper;
import app.util.NetworkConfig;

import com.mivotra.dejavu.util.LogManager;

import okhttp3.Dns;

import android.content.Context;

import com.alibaba.sdk.android.httpdns.HTTPDNSResult;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses HTTPDNS only for app domains after a certificate failure. Otherwise it uses the default
 * lookup Dns.SYSTEM.
 */
public class HttpDnsLookup implements Dns {
    private Context context;

    public HttpDnsLookup(Context context) {
        this.context = context;
    }

    @Override
    public List lookup(String host) throws UnknownHostException {
        long startTime = System.currentTimeMillis();
        // Both conditions must hold; before any certificate failure, app domains also resolve
        // through the system resolver.
        if (NetworkConfig.isAppDomain(host) && NetworkConfig.isCertificateFailed()) {
            HTTPDNSResult result = HttpDnsHelper.getResultForHost(host);
            if (result == null) {
                return Dns.SYSTEM.lookup(host);
            } else {
                List addresses = new ArrayList();

                try {
                    String[] ips;
                    int count;
                    if (result.getIps() != null) {
                        ips = result.getIps();
                        count = ips.length;

                        for (int i = 0; i < count; ++i) {
                            // getByName on an IP literal only parses it, without a network lookup.
                            InetAddress address = InetAddress.getByName(ips[i]);
                            addresses.add(address);
                        }
                    }

                    if (result.getIpv6s() != null) {
                        ips = result.getIpv6s();
                        count = ips.length;

                        for (int i = 0; i < count; ++i) {
                            InetAddress address = InetAddress.getByName(ips[i]);
                            addresses.add(address);
                        }
                    }
                } catch (UnknownHostException e) {
                    // keep the addresses parsed so far
                }

                // The time covers the helper call and address parsing; for example 12 ms on a
                // non-app host still logs, because 12 > 10.
                long costTime = System.currentTimeMillis() - startTime;
                if (NetworkConfig.isAppHost(host) || costTime > 10L) {
                    String value = String.format("sessionId=%s&host=%s&costTime=%s&addresses=%s", HttpDnsHelper.getSessionId2(), host, costTime, addresses);
                    LogManager.getInstance().logEvent(AnalyticsEvents.httpdnsHappened, "aliyun", value);
                }

                // With an empty list the system resolver is asked instead, so callers get either
                // at least one address or the UnknownHostException from Dns.SYSTEM.
                if (!addresses.isEmpty()) {
                    return addresses;
                } else {
                    return Dns.SYSTEM.lookup(host);
                }
            }
        } else {
            return Dns.SYSTEM.lookup(host);
        }
    }
}
