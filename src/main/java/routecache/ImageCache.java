package routecache;

import android.text.TextUtils;

import app.util.AppContext;

import com.talderex.rexxar.DebugLogger;
import com.talderex.rexxar.route.Route;
import com.talderex.rexxar.route.RouteManager;
import com.talderex.rexxar.route.Routes;
import com.talderex.rexxar.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Route files for the web views: the downloaded ones in RouteCache and, behind them, the preset
 * copies shipped in assets/rexxar/ (same file name as the cache uses).
 */
public class ImageCache {
    public static final String PRESET_DIR = "rexxar/";

    private static volatile ImageCache instance;
    private final RouteCache routeCache = new RouteCache();

    public static ImageCache getInstance() {
        if (instance == null) {
            synchronized (ImageCache.class) {
                if (instance == null) {
                    instance = new ImageCache();
                }
            }
        }
        return instance;
    }

    public RouteCache getRouteCache() {
        return routeCache;
    }

    public boolean isEnabled() {
        return RouteManager.isRouteEnabled();
    }

    /**
     * The downloaded entry with its file set, for screens that need the file itself.
     */
    public CacheEntry get(String url) {
        CacheEntry entry = getCachedEntry(url);
        if (entry != null) {
            entry.file = new File(RouteCache.routesDir(), routeCache.cacheKey(url));
            entry.filePath = entry.file.getAbsolutePath();
        }
        return entry;
    }

    /**
     * The preset copy in assets, complete by definition; null when none is shipped.
     */
    public CacheEntry getPresetEntry(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        InputStream in = null;
        try {
            in = AppContext.get().getAssets().open(PRESET_DIR + routeCache.cacheKey(url));
            byte[] bytes = StreamUtils.readBytes(in);
            return new CacheEntry(bytes.length, new ByteArrayInputStream(bytes), true, false);
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            DebugLogger.reportException(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public CacheEntry getCachedEntry(String url) {
        return routeCache.get(url);
    }

    /**
     * For an html file the cache does not have: the preset copy.
     */
    public CacheEntry getHtmlEntry(String url) {
        return getPresetEntry(url);
    }

    /**
     * For another file the cache does not have: the preset copy.
     */
    public CacheEntry getResourceEntry(String url) {
        return getPresetEntry(url);
    }

    public boolean removeCache(String url) {
        return routeCache.removeCache(url);
    }

    /**
     * True when every file the table names is downloaded and whole.
     */
    public boolean isCachedInNewCache(Routes routes) {
        if (routes == null || routes.isEmpty()) {
            return false;
        }
        for (String url : remoteFiles(routes)) {
            CacheEntry entry = routeCache.get(url);
            if (entry == null || !entry.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes the downloaded files the table no longer names.
     */
    public void syncRoutesCache(Routes routes) {
        if (routes == null || routes.isEmpty()) {
            return;
        }
        routeCache.removeUnused(new ArrayList<>(remoteFiles(routes)));
    }

    /**
     * The distinct remote files of the table's items and partial items, in order.
     */
    public static Set<String> remoteFiles(Routes routes) {
        Set<String> urls = new LinkedHashSet<>();
        addRemoteFiles(urls, routes.items);
        addRemoteFiles(urls, routes.partialItems);
        return urls;
    }

    private static void addRemoteFiles(Set<String> urls, List<Route> routes) {
        if (routes == null) {
            return;
        }
        for (Route route : routes) {
            if (route != null && !TextUtils.isEmpty(route.remoteFile)) {
                urls.add(route.remoteFile);
            }
        }
    }
}
