package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.mivotra.dejavu.MainApplication;
import com.mivotra.dejavu.model.RexxarLocalConfig;
import com.mivotra.dejavu.model.RexxarLocalConfigStatus;
import com.mivotra.dejavu.util.LocalRexxarCallback;
import com.mivotra.dejavu.util.LogUtils;
import com.talderex.rexxar.DebugLogger;
import com.talderex.rexxar.route.RouteManager;

/**
 * The developer panel's local Rexxar server: the saved config (ip, port, status) and the switch
 * that loads the routes and pages from http://ip:port instead of the remote hosts.
 */
public class RexxarLocalConfigManager {
    private static final String TAG = "DebugIPRexxar";
    private static final String PREFS = "rexxar_local_config";
    private static final String KEY_IP = "ip";
    private static final String KEY_PORT = "port";
    private static final String KEY_STATUS = "status";

    private static final RexxarLocalConfigManager INSTANCE = new RexxarLocalConfigManager();

    /**
     * Set while the routes URL points at the local server (startLocalUpdate).
     */
    private volatile boolean localRoutesInUse;

    public static RexxarLocalConfigManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The saved config, or null before one is saved.
     */
    public RexxarLocalConfig getLocalConfig() {
        SharedPreferences prefs = prefs();
        if (!prefs.contains(KEY_STATUS)) {
            return null;
        }
        RexxarLocalConfig config = new RexxarLocalConfig();
        config.ip = prefs.getString(KEY_IP, "");
        config.port = prefs.getString(KEY_PORT, "");
        int code = prefs.getInt(KEY_STATUS, RexxarLocalConfigStatus.CLOSE.getCode());
        config.status = RexxarLocalConfigStatus.CLOSE;
        for (RexxarLocalConfigStatus status : RexxarLocalConfigStatus.values()) {
            if (status.getCode() == code) {
                config.status = status;
            }
        }
        return config;
    }

    /**
     * A config without a status is saved as CLOSE. Saving CLOSE also points the routes URL back
     * at the remote server when startLocalUpdate had moved it (the panel turns the local file
     * server off and reloads the routes itself).
     */
    public void saveLocalConfig(RexxarLocalConfig config) {
        if (config == null) {
            return;
        }
        RexxarLocalConfigStatus status = config.status != null ? config.status : RexxarLocalConfigStatus.CLOSE;
        prefs().edit()
                .putString(KEY_IP, config.ip)
                .putString(KEY_PORT, config.port)
                .putInt(KEY_STATUS, status.getCode())
                .apply();
        if (status == RexxarLocalConfigStatus.CLOSE) {
            useRemoteRoutes();
        }
    }

    private void useRemoteRoutes() {
        if (localRoutesInUse && !TextUtils.isEmpty(MainApplication.routesUrl)) {
            RouteManager.setConfig(routeConfig(MainApplication.routesUrl));
        }
        localRoutesInUse = false;
    }

    /**
     * The remote routes URL with its host and port replaced by the local server, over http. For
     * example, https://app.bookshop.example/rexxar/routes.json with 192.0.2.1:8080 gives
     * http://192.0.2.1:8080/rexxar/routes.json.
     */
    static String localRoutesUrl(String routesUrl, String server) {
        String path = TextUtils.isEmpty(routesUrl) ? null : Uri.parse(routesUrl).getPath();
        if (TextUtils.isEmpty(path)) {
            path = "/routes.json";
        }
        return server + path;
    }

    private static RouteManager.RouteConfig routeConfig(String url) {
        String routesFile = UserAgentUtils.getRoutesFileName("3.3.0");
        return new RouteManager.RouteConfig(url, routesFile, routesFile, true);
    }

    /**
     * Keeps ip and port in the saved config (an unsaved one becomes OPEN_ONCE), points the routes
     * and the pages at http://ip:port and reloads the routes from there. The callback hears
     * onSuccess once the local routes are in place, or onFailure, after which the remote routes
     * URL and hosts are back in use. The callback may be called on any thread.
     */
    public void startLocalUpdate(String ip, String port, final LocalRexxarCallback callback) {
        RexxarLocalConfig config = getLocalConfig();
        if (config == null) {
            config = new RexxarLocalConfig();
            config.status = RexxarLocalConfigStatus.OPEN_ONCE;
        }
        config.ip = ip;
        config.port = port;
        saveLocalConfig(config);

        // An IPv6 address is put in brackets: http://[fe80::1]:8080.
        String host = ip != null && ip.contains(":") ? "[" + ip + "]" : ip;
        String server = "http://" + host + ":" + port;
        String routesUrl = localRoutesUrl(MainApplication.routesUrl, server);
        LogUtils.logTagged(TAG, "startLocalUpdate " + routesUrl);
        DebugLogger.setLocalServer(server);
        DebugLogger.setLocalServerEnabled(true);
        RouteManager.setConfig(routeConfig(routesUrl));
        localRoutesInUse = true;

        RouteManager.getInstance().refreshRoutes(new RouteManager.RouteListener() {
            @Override
            public void onRoutesReady(String routesJson, boolean needWriteCache) {
                LogUtils.logTagged(TAG, "local routes ready");
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFail() {
                LogUtils.logTagged(TAG, "local routes failed");
                DebugLogger.setLocalServerEnabled(false);
                DebugLogger.setLocalServer(null);
                useRemoteRoutes();
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }, "force");
    }
}
