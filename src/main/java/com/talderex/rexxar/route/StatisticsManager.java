/*
 * Keeps route download records in one shared instance and turns them into an ampersand-joined
 * summary such as a=cache&b=120; callers add records, read the summary, then clear for the next
 * batch.
 */
package com.talderex.rexxar.route;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatisticsManager {
    /**
     * Copy-on-write lets buildSummary iterate a snapshot while other threads add or clear.
     */
    private CopyOnWriteArrayList<RouteDownloadInfo> downloadInfos = new CopyOnWriteArrayList<>();

    /**
     * Volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile StatisticsManager statisticsManager = null;

    public static StatisticsManager getInstance() {
        if (statisticsManager == null) {
            synchronized (StatisticsManager.class) {
                if (statisticsManager == null) {
                    statisticsManager = new StatisticsManager();
                }
            }
        }
        return statisticsManager;
    }

    public void addDownloadInfo(RouteDownloadInfo downloadInfo) {
        downloadInfos.add(downloadInfo);
    }

    public void clearDownloadInfos() {
        downloadInfos.clear();
    }

    public String buildSummary() {
        List<String> summaries = new ArrayList<>();
        for (RouteDownloadInfo info : downloadInfos) {
            // A cached record reports cache even if its failed flag is also set.
            if (info.fromCache) {
                summaries.add(String.format("%s=cache", info.url));
            } else if (info.failed) {
                summaries.add(String.format("%s=error", info.url));
            } else {
                summaries.add(String.format("%s=%d", info.url, info.costTime));
            }
        }
        return TextUtils.join("&", summaries);
    }

}
