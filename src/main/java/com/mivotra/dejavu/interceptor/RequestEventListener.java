/*
 * Records per-phase network timings for a few page-loading requests in a shared map. FACTORY gives
 * each call a sequence id and creates a RequestEventListener only for the routes file, index HTML
 * pages on the API host, and client, common or base CSS and JS files on two static hosts. Every
 * other call gets a listener that does nothing. Each listener's constructor puts an entry for its
 * type into eventLogs, and each OkHttp event calls logEventWithResponse, which stores the gaps
 * between event times as millisecond costs in that entry. Loading the routes file first clears
 * eventLogs, so each routes load starts a fresh set of entries.
 */
package com.mivotra.dejavu.interceptor;

import android.net.Uri;
import android.text.TextUtils;

import app.util.NetworkConfig;

import com.mivotra.dejavu.util.LogUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class RequestEventListener extends EventListener {
	public static final String TAG = "RequestEventListener";

	/**
	 * Creation time of the listener; the logged cost of each event is measured from it.
	 */
	final long startTime;
	final String url;
	final String type;
	final long seqId;

	/**
	 * Time of the previous handled event. dnsEnd and responseHeadersStart measure from it, so
	 * domain is the time since the event before dnsEnd, normally dnsStart.
	 */
	long lastEventTime;
	/**
	 * These start times are set by their matching start events and read by the corresponding end
	 * events.
	 */
	long responseHeadersStartTime;
	long secureConnectStartTime;
	long connectStartTime;
	long requestHeadersStartTime;

	public static final Factory FACTORY = new Factory() {
		// AtomicLong keeps ids unique when calls are created on several threads; ids start at 1.
		final AtomicLong nextCallId = new AtomicLong(1L);
		@Override public EventListener create(Call call) {
			long callId = nextCallId.getAndIncrement();
			Uri uri = Uri.parse(call.request().url().toString());
			if (uri == null) {
				return new EventListener() {};
			}
			// The map is cleared before the routes listener is constructed, so the routes
			// listener's own entry survives.
			if (TextUtils.equals(uri.getPath(), "/static/routes.json")) {
				LogUtils.logTagged(TAG, String.format("RequestEvent %04d %s%n", callId, uri));
				//clear eventLogs when /static/routes.json read
				synchronized (eventLogs) { eventLogs.clear(); }

				return new RequestEventListener(callId, System.currentTimeMillis(), uri.toString(), "routes_json");
			}
			
			if (isIndexHtml(uri)) {
				return new RequestEventListener(callId, System.currentTimeMillis(), uri.toString(), "index_html");
			}
			
			if (isStaticAsset(uri)) {
				// isStaticAsset has already full-matched this same pattern, so the match holds
				// here. Groups 2 and 3 form the type, e.g. /static/client.abc.js gives
				// "client_js".
				Pattern c = Pattern.compile("/(v1|static)/(client|common|base)\\..*\\.(css|js)");
				Matcher m = c.matcher(uri.getPath());
				if (m.matches()) {
					String t = m.group(2) + "_" + m.group(3);
					return new RequestEventListener(callId, System.currentTimeMillis(), uri.toString(), t);
				}
			}

			return new EventListener() {};
		}
	};
	
	/**
	 * Requires the host to equal NetworkConfig.apiHost and a path such as /index-abc.html; the
	 * empty check keeps matches from running on a null path.
	 */
	public static  boolean isIndexHtml(Uri uri) {
		return  TextUtils.equals(uri.getHost(), NetworkConfig.apiHost) &&
				!TextUtils.isEmpty(uri.getPath()) &&
				uri.getPath().matches("/index-(.*)\\.html");
	}

	/**
	 * Only the two listed hosts qualify, and the path must match completely. For example,
	 * /v1/base.x.css matches, but /v1/base.css does not, because the pattern needs a dot after the
	 * name and another before the extension.
	 */
	public static boolean isStaticAsset(Uri uri) {
		return (TextUtils.equals(uri.getHost(), "static-app.shop-net.example") ||
				TextUtils.equals(uri.getHost(), "static-cdn.shop.example")) &&
				uri.getPath().matches("/(v1|static)/(client|common|base)\\..*\\.(css|js)");
	}

	/**
	 * Shared by all listeners; access is guarded by locking on this map. A newer call of the same
	 * type replaces the older entry.
	 */
	public static HashMap<String, HashMap<String, String>> eventLogs = new HashMap<>();

	/**
	 * Because events look up their entry by type, a listener whose entry was replaced by a newer
	 * call of the same type writes its later events into the newer entry.
	 */
	RequestEventListener(long seqId, long startTime, String url, String type) {
		this.url = url;
		this.type = type;
		this.seqId = seqId;
		this.startTime = startTime;
		this.lastEventTime = startTime;

		HashMap<String, String> pathCosts = new HashMap<>();
		pathCosts.put("url", url);
		pathCosts.put("seqId", String.valueOf(seqId));
		synchronized (eventLogs) { eventLogs.put(type, pathCosts); }
	}

	private void logEvent(String name) {
    		logEventWithResponse(name, null);
    }

    /**
     * Handles each event under the eventLogs lock, because listeners for different calls run on
     * different threads and share the map. If the type's entry is gone, e.g. after a routes load
     * cleared the map, it returns without moving lastEventTime.
     */
    private void logEventWithResponse(String name, Response response) {
		long currentTime = System.currentTimeMillis();
		long costTime = currentTime - startTime;
		synchronized (eventLogs) {
		HashMap<String, String> pathCosts = eventLogs.get(type);
		if(pathCosts == null) {
			return;
		}

		if(response != null) {
			// Only responseHeadersEnd passes a response, so the protocol (e.g. "h2" or "http/1.1")
			// is recorded then.
			pathCosts.put("protocol", response.protocol().toString());
		}

		LogUtils.logTagged(TAG, String.format("logEvent %04d %d %s%n", seqId, costTime, name));
		// Each cost is an end event's time minus its start time, cast to int. For example,
		// connectStart at 1000 ms and connectEnd at 1180 ms store connect "180". Event names not
		// listed here are only logged and move lastEventTime.
		if (TextUtils.equals(name, "dnsEnd")) {
			pathCosts.put("domain", String.valueOf((int)(currentTime - lastEventTime)));
		} else if (TextUtils.equals(name, "connectStart")) {
			connectStartTime = currentTime;
		} else if (TextUtils.equals(name, "secureConnectStart")) {
			secureConnectStartTime = currentTime;
		} else if (TextUtils.equals(name, "secureConnectEnd")) {
			pathCosts.put("secureConnect",  String.valueOf((int)(currentTime - secureConnectStartTime)));
		} else if (TextUtils.equals(name, "connectEnd")) {
			pathCosts.put("connect", String.valueOf((int)(currentTime - connectStartTime)));
		} else if (TextUtils.equals(name, "requestHeadersStart")) {
			requestHeadersStartTime = currentTime;
		} else if (TextUtils.equals(name, "requestHeadersEnd")) {
			pathCosts.put("requestTime", String.valueOf((int)(currentTime - requestHeadersStartTime)));
		} else if (TextUtils.equals(name, "responseHeadersStart")) {
			responseHeadersStartTime = currentTime;
			// Measured from the previous event, normally requestHeadersEnd or requestBodyEnd, this
			// is the wait before response headers begin.
			pathCosts.put("waitTime", String.valueOf((int)(currentTime - lastEventTime)));
		} else if (TextUtils.equals(name, "responseBodyEnd")) {
			pathCosts.put("responseTime", String.valueOf((int)(currentTime - responseHeadersStartTime)));
		} else if (TextUtils.equals(name, "callEnd")) {
		}
		// Every handled event advances this mark, and dnsEnd and responseHeadersStart measure from
		// it.
		lastEventTime = currentTime;
		}
    }
	
    /**
     * Each callback forwards an event name, which must equal a string compared in
     * logEventWithResponse for a cost to be stored.
     */
    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        logEvent("secureConnectEnd");
    }

    @Override
    public void secureConnectStart(Call call) {
        logEvent("secureConnectStart");
    }

    @Override
    public void callEnd(Call call) {
        logEvent("callEnd");
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        logEvent("callFailed");
    }

    @Override
    public void callStart(Call call) {
        logEvent("callStart");
    }

    @Override
    public void canceled(Call call) {
        logEvent("canceled");
    }
    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        logEvent("connectEnd");
    }
    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        logEvent("connectFailed");
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        logEvent("connectStart");
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        logEvent("connectionAcquired");
    }
    @Override
    public void connectionReleased(Call call, Connection connection) {
        logEvent("connectionReleased");
    }

	@Override
	public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        logEvent("dnsEnd");
	}

	@Override
	public void dnsStart(Call call, String domainName) {
        logEvent("dnsStart");
	}

	@Override
	public void proxySelectEnd(Call call, HttpUrl url, List<Proxy> proxies) {
        logEvent("proxySelectEnd");
	}

	@Override
	public void proxySelectStart(Call call, HttpUrl url) {
        logEvent("proxySelectStart");
	}

	@Override
	public void requestBodyEnd(Call call, long byteCount) {
        logEvent("requestBodyEnd");
	}

	@Override
	public void requestBodyStart(Call call) {
        logEvent("requestBodyStart");
	}

    @Override
    public void requestFailed(Call call, IOException ioe) {
        logEvent("requestFailed");
    }

	@Override
	public void requestHeadersEnd(Call call, Request request) {
        logEvent("requestHeadersEnd");
    }

    @Override
    public void requestHeadersStart(Call call) {
        logEvent("requestHeadersStart");
    }

	@Override
	public void responseBodyEnd(Call call, long byteCount) {
        logEvent("responseBodyEnd");
	}

	@Override
	public void responseBodyStart(Call call) {
        logEvent("responseBodyStart");
	}

	@Override
	public void responseFailed(Call call, IOException ioe) {
        logEvent("responseFailed");
	}

	@Override
	public void responseHeadersEnd(Call call, Response response) {
        logEventWithResponse("responseHeadersEnd", response);
    }

    @Override
    public void responseHeadersStart(Call call) {
        logEvent("responseHeadersStart");
	}
}
