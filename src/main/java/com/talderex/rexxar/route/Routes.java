/*
 * Holds a route table deserialised with Gson, including route lists, a web URL whitelist, version
 * data and a root_paths object. The home and root path sets are built lazily by initPaths on the
 * first isHomePath or isRootPath call and then answer lookups by URL path. isEmpty and
 * getAbstractInfo read the route lists, and the changed flag is set by the routes loader when a
 * cold-start fetch differs from the current table.
 */
package com.talderex.rexxar.route;

import com.mivotra.dejavu.util.LogUtils;
import com.talderex.rexxar.DebugLogger;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Routes {
    public int count;
    public List<Route> items;
    @SerializedName("partial_items")
    public List<Route> partialItems;
    @SerializedName("web_url_whitelist")
    public List<String> webUrlWhitelist;
    /**
     * Maps keys to arrays of path strings; the array under "home" gives the home paths, and the
     * arrays under every key, home included, give the root paths.
     */
    @SerializedName("root_paths")
    public JsonObject rootPaths;
    public static final String KEY_ROOT_PATHS_HOME = "home";




    /**
     * The home and root path sets are filled by initPaths; mInitedPaths becomes true only after a
     * parse with no syntax error.
     */
    Set<String> mHomePaths;
    Set<String> mRootPaths;
    boolean mInitedPaths;

    @SerializedName("version")
    public String version;
    @SerializedName("deploy_time")
    public String deployTime;

    public boolean isStaging;

    public boolean changed;

    /**
     * Gson uses this no-argument constructor, so lists and sets absent from the JSON stay empty
     * instead of null.
     */
    public Routes(){
        items = new ArrayList<Route>();
        partialItems = new ArrayList<Route>();
        webUrlWhitelist = new ArrayList<String>();
        isStaging = false;
        changed = false;
        mHomePaths = new HashSet<>();
        mRootPaths = new HashSet<>();
        mInitedPaths = false;
    }

    /**
     * Returns early without setting mInitedPaths when root_paths or its home key is missing, so
     * later lookups try again. For example, {"home":["/a"],"tab":["/b","/a"]} gives home {"/a"}
     * and root {"/a","/b"}; if a value is not a string array, the syntax error leaves the partial
     * sets in place and the flag false.
     */
    private void initPaths() {
        DebugLogger.logWarning("initRootPathsBegin");
        if (rootPaths == null) {
            return;
        }

        JsonElement homePathsJson = rootPaths.get(KEY_ROOT_PATHS_HOME);
        if (homePathsJson == null) {
            return;
        }

        try {
            Gson gson = new Gson();
            String[] homePathArray = gson.fromJson(homePathsJson, String[].class);
            List<String> homePathValues = homePathArray == null ? null : Arrays.asList(homePathArray);
            if (homePathValues != null) {
                for (String path : homePathValues) {
                    LogUtils.info("initRootHomePath:", path);
                    mHomePaths.add(path);
                }
            }

            for (String key : rootPaths.keySet()) {
                JsonElement rootPathsJson = rootPaths.get(key);
                String[] pathArray = gson.fromJson(rootPathsJson, String[].class);
                // A key whose value is JSON null yields a null array and is skipped.
                if (pathArray == null) {
                    continue;
                }
                List<String> pathValues = Arrays.asList(pathArray);
                for (String path : pathValues) {
                    LogUtils.info("initRootAllPath:", path);
                    mRootPaths.add(path);
                }
            }
            DebugLogger.logWarning("initRootPathsFinished");

            mInitedPaths = true;
        } catch (JsonSyntaxException ex) {
           DebugLogger.logException(ex);
        }
    }

    /**
     * Builds a one-line summary such as " version:3 deployTime:t route:/p", where each part
     * appears only when present. The route part comes from the first route whose regex has the
     * fixed prefix and whose remote file is set, and the search stops there.
     */
    public String getAbstractInfo() {
        StringBuilder info = new StringBuilder("");

        if (!TextUtils.isEmpty(version)) {
            info.append(" version:"+version);
        }

        if (!TextUtils.isEmpty(deployTime)) {
            info.append(" deployTime:" + deployTime);
        }

        for (Route route : items) {
            if (route == null || TextUtils.isEmpty(route.uriRegex)) {
                continue;
            }
            if (route.uriRegex.startsWith("dejavu://mivotra.com")) {
                if (!TextUtils.isEmpty(route.remoteFile)) {
                    info.append(" route:" + Uri.parse(route.remoteFile).getPath());
                    break;
                }
            }
        }

        return info.toString();
    }

    /**
     * True only when both the full and the partial route lists are null or empty.
     */
    public boolean isEmpty() {
        if (items == null || items.isEmpty()) {
            return partialItems == null || partialItems.isEmpty();
        }

        return false;
    }

    public boolean isHomePath(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (!mInitedPaths) {
            initPaths();
        }

        String path = Uri.parse(url).getPath();
        return mHomePaths.contains(path);
    }

    /**
     * Uses the same path-only comparison as isHomePath, against the set built from all root_paths
     * keys.
     */
    public boolean isRootPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (!mInitedPaths) {
            initPaths();
        }

        String path = Uri.parse(url).getPath();
        return mRootPaths.contains(path);
    }


}
