/*
 * Runs route-table updates one at a time on a single daemon thread. update queues a task, now or
 * after DOWNLOAD_DELAY_MS, and updateNow runs fetch for every remote file the table names. Only
 * when every file is cached or downloaded are they loaded into RouteManager's memory cache and the
 * ready event posted. Any failure posts the failed event instead and logs which URLs failed. fetch
 * records each attempt in RouteFetchMonitor and reports failures through DebugLogger.
 */
package com.talderex.rexxar.route;

import android.net.Uri;
import android.text.TextUtils;

import com.mivotra.dejavu.util.LogUtils;
import com.talderex.rexxar.DebugLogger;
import com.talderex.rexxar.utils.AppBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import routecache.CacheEntry;
import routecache.ImageCache;

/**
 * Brings the files of a fetched route table into the route cache, then tells RouteManager (bus
 * event 1000) that the table can be applied. When a file cannot be had, the table in use stays and
 * RouteManager is told so (bus event 1001).
 */
public class RoutesUpdater {
    public static final String TAG = "RoutesUpdater";
    public static final int EVENT_ROUTES_READY = 1000;
    public static final int EVENT_ROUTES_FAILED = 1001;
    /** How long a delayed download waits (DebugLogger.setDelayDownload). */
    static final long DOWNLOAD_DELAY_MS = 5000;

    private static volatile RoutesUpdater instance;
    /** One update at a time, in the order they were asked for. */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            // A daemon thread, so a pending or delayed update never keeps the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static RoutesUpdater getInstance() {
        // Double-checked locking: the volatile field makes a fully built instance visible to other
        // threads without taking the lock on every call.
        if (instance == null) {
            synchronized (RoutesUpdater.class) {
                if (instance == null) {
                    instance = new RoutesUpdater();
                }
            }
        }
        return instance;
    }

    public void update(final Routes routes, final String source) {
        // A null table is ignored and no event is posted, so RouteManager hears nothing for it.
        if (routes == null) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                updateNow(routes, source);
            }
        };
        // The delay flag is read when update is called, not when the task runs; with it set, the
        // files are fetched 5000 ms later.
        if (DebugLogger.isDelayDownload()) {
            executor.schedule(task, DOWNLOAD_DELAY_MS, TimeUnit.MILLISECONDS);
        } else {
            executor.execute(task);
        }
    }

    private void updateNow(Routes routes, String source) {
        // Copied once so the same URLs, in the same order, are used for downloading and then for
        // the memory cache.
        List<String> urls = new ArrayList<>(ImageCache.remoteFiles(routes));
        List<String> failed = new ArrayList<>();
        // Every file is tried even after one fails, so the event lists all the failed URLs, e.g.
        // failed=a.js,b.css.
        for (String url : urls) {
            if (!fetch(url, source)) {
                failed.add(url);
            }
        }
        // One failed file rejects the whole table: nothing goes into the memory cache, so pages
        // keep the table in use.
        if (!failed.isEmpty()) {
            DebugLogger.breadcrumb("RoutesUpdateFailure " + routes.getAbstractInfo());
            DebugLogger.logEvent("routes_update_failure", source,
                    String.format("version=%s&deploy=%s&failed=%s", routes.version, routes.deployTime,
                            TextUtils.join(",", failed)));
            AppBus.getInstance().post(new AppBus.BusEvent(EVENT_ROUTES_FAILED, null));
            return;
        }
        // Validated into RouteManager's memory cache, so the new pages are served from memory.
        for (String url : urls) {
            RouteManager.getInstance().prepareMemoryCache(url, true, source);
        }
        DebugLogger.breadcrumb("RoutesUpdateReady " + routes.getAbstractInfo());
        AppBus.getInstance().post(new AppBus.BusEvent(EVENT_ROUTES_READY, null));
    }

    /**
     * Keeps a whole cached copy, otherwise downloads the file into the cache. Records the result
     * in RouteFetchMonitor.
     */
    private boolean fetch(String url, String source) {
        RouteLoadRecord record = new RouteLoadRecord();
        record.path = Uri.parse(url).getPath();
        CacheEntry cached = ImageCache.getInstance().getCachedEntry(url);
        // A cached copy counts only when isValid; an invalid one is downloaded again and
        // overwritten. A cache hit records no duration.
        if (cached != null && cached.isValid()) {
            record.fromCache = true;
            record.success = true;
            RouteFetchMonitor.getInstance().addEntry(record);
            return true;
        }
        // The measured time covers the request, the body read and the cache write.
        long begin = System.currentTimeMillis();
        String error = null;
        boolean networkFailure = false;
        Request request = new Request.Builder().url(url)
                .header("User-Agent", DebugLogger.getUserAgent())
                .build();
        // try-with-resources closes the response on every path, error paths included.
        try (Response response = DebugLogger.getHttpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                error = "errorCode=" + response.code();
            } else {
                byte[] bytes = body.bytes();
                // A successful answer with an empty body still counts as a failure instead of
                // caching an empty file, e.g. errorCode=200&error=emptyBody.
                if (bytes.length == 0) {
                    error = "errorCode=" + response.code() + "&error=emptyBody";
                } else {
                    try {
                        ImageCache.getInstance().getRouteCache().put(url, bytes);
                    } catch (IOException e) {
                        // The download itself worked here, so the write failure is also sent to
                        // the crash reporter.
                        error = "error=cacheWriteFailure&errorMessage=" + e.getLocalizedMessage();
                        DebugLogger.reportException(e);
                    }
                }
            }
        } catch (Exception e) {
            // Thrown by the call itself (or a bad URL): no answer from the server.
            networkFailure = e instanceof IOException;
            // Any other exception also ends here; -1 stands in the errorCode field because there
            // is no HTTP status.
            error = "errorCode=-1&errorMessage=" + e.getClass().getSimpleName() + ":" + e.getLocalizedMessage();
        }
        record.durationMs = System.currentTimeMillis() - begin;
        record.success = error == null;
        RouteFetchMonitor.getInstance().addEntry(record);
        if (error != null) {
            String message = String.format("origin=native&url=%s&%s", url, error);
            LogUtils.error(TAG, message);
            DebugLogger.logWarning("RouteFileDownloadFailure " + url);
            DebugLogger.logEvent("route_file_download_failure", source, message);
            // Only IOExceptions raise the network-error event; bad HTTP statuses, empty bodies and
            // cache-write failures do not.
            if (networkFailure) {
                // Like a failed routes fetch: the app's network-error event.
                DebugLogger.reportError(Uri.parse(url).getHost(), message);
            }
            return false;
        }
        return true;
    }
}
