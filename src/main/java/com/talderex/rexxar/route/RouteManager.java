/*
 * Holds the route table the app matches URLs against, loads it from a cached file or a bundled
 * asset when constructed, and refreshes it from the network. Construction loads local routes and
 * then registers on AppBus. refreshRoutes fetches remote JSON through RoutesLoader and compares it
 * with the current table, then either reports no change or hands the new table to RoutesUpdater
 * and keeps the JSON pending until bus event 1000 switches currentRoutes and writes the cache
 * file. prepareMemoryCache validates cache entries for each route's remote file and keeps usable
 * ones for getPreparedCache. The static config's file names decide which cache file is read and
 * which is written.
 */
package com.talderex.rexxar.route;

import com.talderex.rexxar.utils.AppBus;
import app.util.AppContext;
import com.mivotra.dejavu.util.JSONHelper;
import com.mivotra.dejavu.util.LogUtils;
import com.talderex.rexxar.utils.UrlUtils;

import app.async.NoOpTaskListener;
import app.async.TaskBuilder;

import routecache.CacheEntry;
import routecache.ImageCache;

import com.talderex.rexxar.DebugLogger;
import com.talderex.rexxar.utils.MonitorConstants;

import com.talderex.rexxar.utils.FileUtils;
import com.talderex.rexxar.utils.StreamUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class RouteManager {
    public static final String TAG = "c";

    /**
     * Callback for both refresh methods. needWriteCache is false when the remote routes match the
     * current ones, and true after a fast refresh or a switch on event 1000.
     */
    public interface RouteListener {
        void onRoutesReady(String routesJson, boolean needWriteCache);
        void onFail();
    }
    /**
     * Result of a RoutesLoader fetch; onSuccess carries the raw routes JSON string.
     */
    public interface RouteFetchCallback {
        void onFail();
        void onSuccess(String routesString);
    }

    /**
     * Local routes are loaded before bus registration, so with needReadCache false the table is
     * already in place when events can arrive.
     */
    private RouteManager(boolean needReadCache) {
        loadLocalRoutes(needReadCache);
        AppBus.getInstance().register(this);
    }

    /**
     * Tries the cached routes file first and falls back to the bundled asset. needReadCache only
     * decides whether the work goes through TaskBuilder or runs on the calling thread; both paths
     * try the cache file.
     */
    private void loadLocalRoutes(boolean needReadCache) {
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() {
                // Stays empty unless a cache or preset read succeeds; it triggers the preset
                // fallback and later tags the prefetch.
                String category = "";
                try {
                    String cachedRoutesJson = readCachedRoutes();
                    if (!TextUtils.isEmpty(cachedRoutesJson)) {
                        // A parse error jumps to the catch below with category still empty, so the
                        // preset is tried next.
                        currentRoutes = JSONHelper.getGson().fromJson(cachedRoutesJson, Routes.class);
                        sourceInfo = "cache: " + currentRoutes.deployTime;
                        category = "cache";
                        File file = getCachedRoutesFile();
                        if (file != null) {
                            sourceInfo += file.getAbsolutePath();
                        }
                    }
                } catch (Exception e) {
                    DebugLogger.breadcrumb("LoadLocalCacheRoutes failed");
                    DebugLogger.reportException(e);
                    LogUtils.debug(TAG, e.getMessage());
                }

                // 如果加载cache routes失败，就加载本地预置的routes
                if (TextUtils.isEmpty(category) || currentRoutes == null || currentRoutes.isEmpty()) {
                    // Also reached when the cached file parsed into an empty table; a preset that
                    // cannot be read leaves currentRoutes as it was.
                    try {
                        String presetRoutesJson = readPresetRoutes();
                        if (!TextUtils.isEmpty(presetRoutesJson)) {
                            currentRoutes = JSONHelper.getGson().fromJson(presetRoutesJson, Routes.class);
                            sourceInfo = "preset:" + currentRoutes.deployTime;
                            category = "preset";
                            LogUtils.debug(TAG, "getPresetRoutesFile " + sourceInfo);
                        }
                    } catch (Exception e) {
                        DebugLogger.breadcrumb("LoadLocalPresetRoutes failed");
                        DebugLogger.reportException(e);
                        LogUtils.debug(TAG, e.getMessage());
                    }
                }

                // If both sources failed but currentRoutes still held an earlier table, that table
                // is prefetched with an empty category.
                if (currentRoutes != null && !currentRoutes.isEmpty()) {
                    prefetchRemoteFiles(category);
                    DebugLogger.breadcrumb("LoadLocalRoutes success " + category + " " + currentRoutes.getAbstractInfo());
                } else {
                    DebugLogger.breadcrumb("LoadLocalRoutes failed");
                }
                return null;
            }
        };
        if (needReadCache) {
            TaskBuilder.create(callable, new NoOpTaskListener(), this).start();
        } else {
            try {
                callable.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses a plain new thread and reads currentRoutes.items when it runs, not when it is
     * scheduled; null routes and routes without a remote file are skipped.
     */
    private void prefetchRemoteFiles(final String category) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Route route : currentRoutes.items) {
                    if (route != null && !TextUtils.isEmpty(route.remoteFile)) {
                        prepareMemoryCache(route.remoteFile, false, category);
                    }
                }
            }
        }).start();
    }

    /**
     * Null means no cache: no read file name is configured, the file is missing, or reading
     * failed.
     */
    private String readCachedRoutes() {
        File file = getCachedRoutesFile();
        if (file != null && file.exists()) {
            try {
                return FileUtils.readString(file);
            } catch (IOException e) {
                DebugLogger.reportException(e);
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Any error, including a missing asset, gives null, which the caller treats as no preset.
     */
    private String readPresetRoutes() {
        try {
            InputStream inputStream = AppContext.get().getAssets().open("rexxar/routes.json");
            return StreamUtils.readString(inputStream);
        } catch (Exception e) {
            DebugLogger.reportException(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The old file is deleted before writing, so an empty json leaves no file at all; without a
     * configured write file name nothing happens.
     */
    private void writeCachedRoutes(final String json) {
        TaskBuilder.create(new Callable<Void>() {
            @Override
            public Void call() {
                File file = getWriteCachedRoutesFile();
                if (file == null) {
                    return null;
                }
                if (file.exists()) {
                    file.delete();
                }
                try {
                    if (!TextUtils.isEmpty(json)) {
                        FileUtils.writeString(file, json);
                    }
                } catch (IOException e) {
                    DebugLogger.reportException(e);
                    e.printStackTrace();
                }
                return null;
            }
        }, null, this).start();
    }

    /**
     * Creates the private directory if needed and resolves config.writeFileName inside it; a
     * missing config or name gives null, which turns writing off.
     */
    private File getWriteCachedRoutesFile() {
        File cachePath = AppContext.get().getDir("rexxar-douban", Context.MODE_PRIVATE);
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }
        String writeFileName = null;
        if (config != null && !TextUtils.isEmpty(config.writeFileName)) {
            writeFileName = config.writeFileName;
        }

        if (TextUtils.isEmpty(writeFileName)) {
            return null;
        }

        File file = new File(cachePath, writeFileName);
        LogUtils.debug(TAG, "writeCachedRoutesFile " + file.getAbsolutePath());
        return file;
    }

    /**
     * The read and write file names may differ, so the file loaded at start-up need not be the one
     * refreshes write; enabled feeds isRouteEnabled.
     */
    public static class RouteConfig {
        public String url;
        public String readFileName;
        public String writeFileName;
        public boolean enabled;

        public RouteConfig(String url, String readFileName, String writeFileName, boolean enabled) {
            this.url = url;
            this.readFileName = readFileName;
            this.writeFileName = writeFileName;
            this.enabled = enabled;
        }
    }

    /**
     * A null config is ignored and the previous one is kept, and the loader URL changes only for a
     * non-empty url. Set this before the first getInstance so the initial local load sees the read
     * file name.
     */
    public static void setConfig(RouteConfig rc) {
        if (rc == null) {
            return;
        }
        config = rc;
        if (!TextUtils.isEmpty(rc.url)) {
            RoutesLoader.setUrl(config.url);
        }
    }

    /**
     * Routing counts as enabled until a config says otherwise.
     */
    public static boolean isRouteEnabled() {
        if (config != null) {
            return config.enabled;
        }
        return true;
    }

    /**
     * Same directory as the write path but named by readFileName; null when no read name is
     * configured.
     */
    private File getCachedRoutesFile() {
        File cachePath = AppContext.get().getDir("rexxar-douban", Context.MODE_PRIVATE);
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }
        String readFileName = null;
        if (config != null && !TextUtils.isEmpty(config.readFileName)) {
            readFileName = config.readFileName;
        }
        if (TextUtils.isEmpty(readFileName)) {
            return null;
        }
        File file = new File(cachePath, readFileName);
        LogUtils.debug(TAG, "getCachedRoutesFile " + file.getAbsolutePath());
        return file;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public static RouteManager getInstance() {
        return getOrCreateInstance(true);
    }

    /**
     * Double-checked locking on the volatile field; readCache only affects the call that creates
     * the instance, and later calls ignore it.
     */
    public static RouteManager getOrCreateInstance(boolean readCache) {
        if (instance == null) {
            synchronized (RouteManager.class) {
                if (instance == null) {
                    instance = new RouteManager(readCache);
                }
            }
        }
        return instance;
    }

    /**
     * Static and shared by every instance; set only through setConfig.
     */
    private static RouteConfig config;
    private static volatile RouteManager instance;
    /**
     * The table used for matching; replaced by the local load, refreshRoutesFast and bus event
     * 1000.
     */
    private Routes currentRoutes;
    /**
     * Version of currentRoutes captured at the start of each refreshRoutes, before any switch.
     */
    private String currentVersion;
    /**
     * Maps a URL string to a validated CacheEntry; wrapped as synchronized because prefetch
     * threads fill it while callers read.
     */
    private Map preparedCache = Collections.synchronizedMap(new HashMap<>());
    private RouteListener listener;
    /**
     * JSON from the latest refresh waiting for bus event 1000; cleared when the routes are
     * unchanged or invalid.
     */
    private String remoteRoutesJson;
    /**
     * Optional table that matchRoute checks before currentRoutes; each refreshRoutes resets it to
     * null.
     */
    private Routes fastRoutes;
    /**
     * Describes where currentRoutes came from, for example "cache: " followed by the deploy time
     * and file path.
     */
    private String sourceInfo = "null";

    /**
     * Exact match against four force source strings; any other value, including null, is not
     * forced.
     */
    public boolean isForceUpdate(String source) {
        return TextUtils.equals(source, "force") ||
                TextUtils.equals(source, "coldStart_force") ||
                TextUtils.equals(source, "warmStart_force") ||
                TextUtils.equals(source, "staging_force");
    }

    /**
     * Returns the list held by currentRoutes itself, or a new empty list when there is none.
     */
    public List getWebUrlWhitelist() {
        if (currentRoutes != null && currentRoutes.webUrlWhitelist != null) {
            return currentRoutes.webUrlWhitelist;
        } else {
            return new ArrayList();
        }
    }

    public boolean isRootPathMatch(String path) {
        if (TextUtils.isEmpty(path) || currentRoutes == null || currentRoutes.rootPaths == null) {
            return false;
        }
        return currentRoutes.isRootPath(path);
    }

    /**
     * Valid means non-null items and a non-empty version and deployTime; an empty items list still
     * passes.
     */
    public boolean isValidRoutes(Routes routes) {
        if (routes == null || routes.items == null || TextUtils.isEmpty(routes.version)
                || TextUtils.isEmpty(routes.deployTime)) {
            return false;
        }
        return true;
    }

    /**
     * onEventMainThread uses this to hold back switching after a coldStart refresh.
     */
    private String refreshSource;
    /**
     * Start of the latest refreshRoutes; used for the requestTime values in tracked events.
     */
    long refreshStartTime = 0;
    long updateTime = 0;
    /**
     * Finds a cache entry for url and stores it in preparedCache only if it is usable. Invalid
     * entries are tracked, and removed if they came from the existing cache. The preset category
     * uses only the preset entry. Other categories prefer an existing cached entry and fall back
     * to an html or resource entry chosen by file extension. updateRoute only changes the source
     * label in events.
     */
    public void prepareMemoryCache(String url, boolean updateRoute, String otherSource) {
        LogUtils.debug(TAG, "prepareRouteMemoryCache url:" + url);
        long begin = System.currentTimeMillis();
        boolean fromCache = false;
        String source = updateRoute ? "rexxarUpdate" : "autoLoadRoute";
        CacheEntry cacheEntry;
        if (TextUtils.equals(otherSource, "preset")) {
            cacheEntry = ImageCache.getInstance().getPresetEntry(url);
        } else {
            cacheEntry = ImageCache.getInstance().getCachedEntry(url);
            // fromCache marks entries that were already stored; these are the only ones
            // removeCache deletes when they prove invalid.
            if (cacheEntry != null && cacheEntry.exists()) {
                fromCache = true;
            } else {
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                // For example, a URL ending in page.htm uses getHtmlEntry and a .js URL uses
                // getResourceEntry.
                if (TextUtils.equals(extension, "html") || TextUtils.equals(extension, "htm")) {
                    cacheEntry = ImageCache.getInstance().getHtmlEntry(url);
                } else {
                    cacheEntry = ImageCache.getInstance().getResourceEntry(url);
                }
            }
        }
        // Comes from UrlUtils, separate from the extension check above, and picks the content
        // check below.
        boolean isHtml = UrlUtils.isHtml(url);
        if (cacheEntry == null) {
            return;
        }
        if (!cacheEntry.exists()) {
            DebugLogger.trackEvent(MonitorConstants.CACHE_EVENT, "rexxar_cache_invalid", String.format("url=%s&error=cacheNotExist&source=%s", url, source));
        } else if (isHtml) {
            try {
                // The whole stream is read into memory and trimmed, and a page counts as complete
                // only if it ends with </html>. The consumed stream is then replaced by a new one
                // over the string so later readers still get the content.
                String tempString = StreamUtils.readString(cacheEntry.inputStream).trim();
                if (!TextUtils.isEmpty(tempString) && tempString.endsWith("</html>")) {
                    cacheEntry.inputStream = StreamUtils.toStream(tempString);
                    preparedCache.put(url, cacheEntry);
                } else {
                    if (fromCache) {
                        ImageCache.getInstance().removeCache(url);
                    }
                    DebugLogger.trackEvent(MonitorConstants.CACHE_EVENT, "rexxar_cache_invalid", String.format("url=%s&error=htmlInvalid&source=%s", url, source));
                }
            } catch (IOException e) {
                if (fromCache) {
                    ImageCache.getInstance().removeCache(url);
                }
                DebugLogger.trackEvent(MonitorConstants.CACHE_EVENT, "rexxar_cache_invalid", String.format("url=%s&error=htmlInvalid&source=%s", url, source));
            }
        } else if ((cacheEntry.length == 0 && !cacheEntry.allowEmpty) || (cacheEntry.length > 0 &&!cacheEntry.complete)) {
            if (fromCache) {
                ImageCache.getInstance().removeCache(url);
            }
            DebugLogger.trackEvent(MonitorConstants.CACHE_EVENT, "rexxar_cache_invalid", String.format("url=%s&error=cacheLengthInvalid&source=%s", url, source));
        } else {
            preparedCache.put(url, cacheEntry);
        }

        // Logged only when an entry was found, since a null entry returned earlier.
        long cost = System.currentTimeMillis() - begin;
        LogUtils.debug(MonitorConstants.LOG_TAG, source + " costTime:" + cost + " url:" + url);
    }

    /**
     * The listener is stored for the later bus event, currentVersion snapshots the old version,
     * the fetch monitor is reset and fastRoutes is cleared before the request goes out.
     */
    public void refreshRoutes(final RouteListener routeListener, final String source) {
        this.listener = routeListener;
        if (this.currentRoutes != null) {
            this.currentVersion = currentRoutes.version;
        }
        RouteFetchMonitor.getInstance().clear();
        refreshStartTime = System.currentTimeMillis();
        DebugLogger.breadcrumb("RefreshRoutesBegin");
        fastRoutes = null;
        this.refreshSource = source;
        RoutesLoader.load(new RouteFetchCallback() {
            @Override
            public void onFail() {
                if (routeListener != null) {
                    routeListener.onFail();
                }
            }

            @Override
            public void onSuccess(final String json) {
                // Kept in the field so bus event 1000 can apply it later.
                remoteRoutesJson = json;
                try {
                    // A null parse result throws at newRoutes.version or isStaging below, which
                    // reaches the catch and onFail.
                    Routes newRoutes = JSONHelper.getGson().fromJson(remoteRoutesJson, Routes.class);
                    if (isValidRoutes(newRoutes)) {
                        String info = String.format("version=%s&deploy=%s&requestTime=%s",
                                newRoutes.version, newRoutes.deployTime,
                                String.valueOf(System.currentTimeMillis() - refreshStartTime));
                        DebugLogger.trackEvent("routes_fetch_success", source, info);
                    }
                    // Staging tables are flagged and re-serialized so the pending JSON keeps
                    // isStaging.
                    if (TextUtils.equals(source, "staging_force")) {
                        newRoutes.isStaging = true;
                        remoteRoutesJson = JSONHelper.getGson().toJson(newRoutes);
                    }

                    // This asks about currentRoutes, not newRoutes.
                    boolean isCachedInNewCache = ImageCache.getInstance().isCachedInNewCache(currentRoutes);
                    LogUtils.debug(TAG, "routes " + newRoutes.version + " isCachedInNewCache cached:" + isCachedInNewCache);

                    boolean isValidRoutes = isValidRoutes(newRoutes);
                    // The no-change path needs all four: current files cached, no forced source,
                    // valid new routes, and the same version and deployTime. Without a listener it
                    // falls through to the update path.
                    if (isCachedInNewCache && !isForceUpdate(source) && isValidRoutes &&
                            isRoutesUnchanged(newRoutes, currentRoutes)) {
                        if (routeListener != null) {
                            // Writes only when the write file is missing; the post just schedules
                            // the write from the main looper.
                            if (!hasCachedRoutesFile()) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        writeCachedRoutes(json);
                                    }
                                });
                            }

                            DebugLogger.breadcrumb("RoutesNoChange current routes " + currentRoutes.getAbstractInfo());
                            LogUtils.debug(TAG, " routes no change");
                            routeListener.onRoutesReady(json, false);
                            // Nothing is pending now, so a later event 1000 will not re-apply this
                            // JSON.
                            remoteRoutesJson = null;

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ImageCache.getInstance().syncRoutesCache(currentRoutes);
                                }
                            }).start();

                            return;
                        }
                    }

                    // Update path: the change is tracked with timing and both versions before
                    // RoutesUpdater starts.
                    updateTime = System.currentTimeMillis();
                    String info = String.format("deploy=%s&requestTime=%s&nextVersion=%s&curVersion=%s&cachedOldVersion=%s",
                            newRoutes.deployTime, String.valueOf(updateTime - refreshStartTime), newRoutes.version,
                            getRoutesVersion(), isCachedInNewCache);
                    DebugLogger.trackEvent("routes_update_happen", source, info);

                    // Invalid remote routes clear the pending JSON and re-run the update with
                    // currentRoutes, so event 1000 then has nothing to switch to.
                    if (isValidRoutes) {
                        RoutesUpdater.getInstance().update(newRoutes, source);
                    } else {
                        remoteRoutesJson = null;
                        RoutesUpdater.getInstance().update(currentRoutes, source);
                    }
                } catch (Exception e) {
                    LogUtils.error(TAG, e.getMessage());
                    DebugLogger.reportException(e);
                    DebugLogger.breadcrumb("RemoteRoutesParseFailure");
                    if (routeListener != null) {
                        routeListener.onFail();
                    }
                }
            }
        }, source);
    }

    /**
     * Unlike refreshRoutes, this applies the fetched JSON at once. It writes the cache, replaces
     * currentRoutes without validation, notifies with needWriteCache true, then runs RoutesUpdater
     * with an empty source. It always fetches as coldStart and leaves listener, fastRoutes and
     * remoteRoutesJson untouched.
     */
    public void refreshRoutesFast(final RouteListener callback) {
        DebugLogger.breadcrumb("RefreshRouteFast");
        RoutesLoader.load(new RouteFetchCallback() {
            @Override
            public void onFail() {
                if (callback != null) {
                    callback.onFail();
                }
            }

            @Override
            public void onSuccess(String json) {
                try {
                    writeCachedRoutes(json);
                    currentRoutes = JSONHelper.getGson().fromJson(json, Routes.class);
                    if (callback != null) {
                        callback.onRoutesReady(json, true);
                    }
                    RoutesUpdater.getInstance().update(currentRoutes, "");
                } catch (Exception e) {
                    LogUtils.error(TAG, e.getMessage());
                    DebugLogger.reportException(e);
                    if (callback != null) {
                        callback.onFail();
                    }
                }
            }
        }, "coldStart");
    }

    /**
     * Stays in effect until the next refreshRoutes clears it.
     */
    public void setFastRoutes(Routes fastRoutes) {
        this.fastRoutes = fastRoutes;
    }

    /**
     * Equal version and deployTime are not enough. The old table must also hold at least one route
     * whose uriRegex starts with the fixed prefix below and that has a remote file. For example,
     * equal versions with no such route give false, which sends refreshRoutes down the update
     * path. newRoutes must not be null.
     */
    public boolean isRoutesUnchanged(Routes newRoutes, Routes oldRoutes) {
        if (oldRoutes != null && oldRoutes.items != null &&
                TextUtils.equals(newRoutes.version, oldRoutes.version) &&
                TextUtils.equals(newRoutes.deployTime, oldRoutes.deployTime)) {
            for (Route item : oldRoutes.items) {
                if (item != null && !TextUtils.isEmpty(item.uriRegex) &&
                        item.uriRegex.startsWith("dejavu://mivotra.com") &&
                        !TextUtils.isEmpty(item.remoteFile)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * True only if a configured read file existed and was deleted. The reload that follows finds
     * no cache file, so it falls back to the preset.
     */
    public boolean deleteCachedRoutesFile() {
        File file = getCachedRoutesFile();
        if (file == null) {
            return false;
        }
        boolean deleted = false;
        if (file.exists()) {
            deleted = file.delete();
        }
        if (deleted) {
            loadLocalRoutes(true);
        }
        return deleted;
    }

    /**
     * Event 1000 with pending json always writes the cache and notifies the listener. Routes
     * switch in memory only if applyRoutesOnColdStart allows it or the refresh source was not
     * "coldStart". remoteRoutesJson is not cleared here, so a repeated event 1000 repeats the
     * write and the notification.
     * Event 1001 (route files missing) tells the listener onFail.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AppBus.BusEvent event) {
        if (event == null) {
            return;
        }
        if (event.eventId == 1000 && !TextUtils.isEmpty(remoteRoutesJson)) {
            writeCachedRoutes(remoteRoutesJson);
            // A parse failure is only logged; the listener is still notified with the raw JSON.
            try {
                if (DebugLogger.applyRoutesOnColdStart() || !TextUtils.equals(this.refreshSource, "coldStart")) {
                    currentRoutes = JSONHelper.getGson().fromJson(remoteRoutesJson, Routes.class);
                    sourceInfo = "refresh:" + currentRoutes.deployTime;
                    DebugLogger.breadcrumb("RoutesRefreshSuccess routes " + currentRoutes.getAbstractInfo());
                }
            } catch (Exception e) {
                LogUtils.error(TAG, e.getMessage());
            }
            if (listener != null) {
                listener.onRoutesReady(remoteRoutesJson, true);
            }
            LogUtils.debug(TAG, "new route effective");
        }
        if (event.eventId == RoutesUpdater.EVENT_ROUTES_FAILED && listener != null) {
            listener.onFail();
        }
    }

    /**
     * Checks the write file name, not the read one, and unlike the file getters it does not create
     * the directory.
     */
    public boolean hasCachedRoutesFile() {
        File cachePath = AppContext.get().getDir("rexxar-douban", Context.MODE_PRIVATE);
        if (!cachePath.exists()) {
            return false;
        }
        String writeFileName = null;
        if (config != null && !TextUtils.isEmpty(config.writeFileName)) {
            writeFileName = config.writeFileName;
        }

        if (TextUtils.isEmpty(writeFileName)) {
            return false;
        }

        File cacheFile = new File(cachePath, writeFileName);
        return cacheFile.exists();
    }

    /**
     * The first match in list order wins. The matched Route object itself is marked as fast and
     * given the table's changed flag, so it keeps those values.
     */
    public Route matchFastRoute(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (this.fastRoutes == null) {
            return null;
        }
        if (fastRoutes.items == null || fastRoutes.items.size() == 0) {
            return null;
        }
        for (Route item : fastRoutes.items) {
            if (item.match(url)) {
                item.isFastRoute = true;
                item.changed = fastRoutes.changed;
                return item;
            }
        }

        return null;
    }

    /**
     * Searches currentRoutes.partialItems only; fastRoutes are not consulted.
     */
    public Route matchPartialRoute(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (currentRoutes == null) {
            return null;
        }
        if (currentRoutes.partialItems == null || currentRoutes.partialItems.size() == 0) {
            return null;
        }
        for (Route item : currentRoutes.partialItems) {
            if (item.match(url)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Fast routes take priority; on a miss it uses the first match in currentRoutes.items, in list
     * order.
     */
    public Route matchRoute(String url) {
        if (fastRoutes != null) {
            Route route = matchFastRoute(url);
            if (null != route) {
                return route;
            }
        }

        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (currentRoutes == null) {
            return null;
        }

        if (currentRoutes.items == null || currentRoutes.items.size() == 0) {
            return null;
        }
        for (Route item : currentRoutes.items) {
            if (item.match(url)) {
                return item;
            }
        }

        return null;
    }


    /**
     * Null when prepareMemoryCache never stored a usable entry for this exact URL string.
     */
    public CacheEntry getPreparedCache(String url) {
        return (CacheEntry) preparedCache.get(url);
    }

    /**
     * The version before the latest refreshRoutes began, not necessarily the one in use; null
     * until a refresh starts with a table loaded.
     */
    public String getCurrentVersion() {
        return this.currentVersion;
    }

    public Routes getCurrentRoutes() {
        return this.currentRoutes;
    }

    public String getRoutesVersion() {
        return this.currentRoutes != null ? this.currentRoutes.version : null;
    }
}
