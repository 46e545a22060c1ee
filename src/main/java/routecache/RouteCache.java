/*
 * Stores route responses as files in one app-private directory, each named by a key taken from the
 * URL, with a sibling ".meta" file that holds the expected byte count. put holds a per-key lock,
 * writes the data and length to ".tmp" files, syncs them, then renames them into place;
 * deleteCache takes the same lock. get reads the whole file into memory and marks the entry valid
 * only when the stored length matches the bytes read. removeUnused sweeps the directory, keeping
 * files whose key comes from a given URL list and deleting leftover temp files.
 */
package routecache;

import android.net.Uri;
import android.text.TextUtils;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import com.talderex.rexxar.utils.StreamUtils;

import app.util.AppContext;
import com.talderex.rexxar.utils.HashUtils;
import com.mivotra.dejavu.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

public class RouteCache implements CacheStore {

    public static final String TAG = "g";
    /**
     * Maps cache key to ReentrantLock, keyed by cacheKey rather than the raw URL, so URLs that
     * produce the same file name share one lock.
     */
    private final ConcurrentHashMap locks = new ConcurrentHashMap();
    /**
     * Resolved at construction through routesDir, so removeUnused, which calls routesDir again,
     * works on the same directory.
     */
    private final File cacheDir = routesDir();

    public static File routesDir() {
        // Mode 0 is Context.MODE_PRIVATE, so the directory is private to the app.
        File cacheDir = AppContext.get().getDir("rexxar-douban", 0);
        return new File(cacheDir, "routes");
    }

    public RouteCache() {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    private File cacheFile(String url) {
        return new File(cacheDir, cacheKey(url));
    }

    private ReentrantLock lockFor(String url) {
        // computeIfAbsent creates the lock atomically, so two threads asking for the same key get
        // the same instance; entries stay in the map after use.
        return (ReentrantLock) locks.computeIfAbsent(cacheKey(url), new Function<String, ReentrantLock>() {
            @Override
            public ReentrantLock apply(String key) {
                return new ReentrantLock();
            }
        });
    }

    /**
     * 读取文件内容为字符串
     */
    private static String readFile(File file) throws IOException {
        // Collects every byte first and decodes as UTF-8 only at the end, so a multi-byte
        // character split across two 1024-byte reads is not broken.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FileInputStream fis = SentryFileInputStream.Factory.create(new FileInputStream(file), file)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = fis.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private File tempFile(String url) {
        return new File(cacheDir, cacheKey(url) + ".tmp");
    }

    @Override
    public CacheEntry get(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        File cacheFile = cacheFile(url);
        // The meta file sits beside the data file as "<key>.meta" and holds the byte count that
        // put wrote.
        File metaFile = new File(cacheFile.getAbsolutePath() + ".meta");
        if (!cacheFile.exists()) {
            return null;
        }
        try {
            FileInputStream inputStream = openCache(url);
            byte[] bytes = StreamUtils.readBytes(inputStream);
            // Stays -1 when the meta file is missing or unparsable, which makes checkValid false.
            int metaExpectedContentLength = -1;
            if (metaFile.exists()) {
                try {
                    String metaStr = readFile(metaFile).trim();
                    metaExpectedContentLength = Integer.parseInt(metaStr);
                } catch (Exception ignored) {
                }
            }
            // Example: meta "2048" with 2048 bytes read gives true; 2000 bytes read, or meta "0"
            // from an empty put, gives false.
            boolean checkValid = metaExpectedContentLength > 0 && metaExpectedContentLength == bytes.length;
            // The whole file is buffered here, so the returned stream does not depend on the file
            // staying on disk.
            CacheEntry cacheEntry = new CacheEntry(bytes.length, new ByteArrayInputStream(bytes), checkValid, false);
            inputStream.close();
            String urlPath = Uri.parse(url).getPath();
            LogUtils.log(TAG, urlPath + " hit in new cache checkValid:" + checkValid);
            return cacheEntry;
        } catch (Exception e) {
            return null;
        }
    }


    public boolean hasCache(String url) {
        File cache = cacheFile(url);
        return cache.exists();
    }

    /**
     * 本地缓存存储的名字
     */
    public String cacheKey(String url) {
        String lastPathSegment = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(lastPathSegment)
                || lastPathSegment.indexOf('/') >= 0
                || lastPathSegment.indexOf('\\') >= 0
                || ".".equals(lastPathSegment)
                || "..".equals(lastPathSegment)) {
            lastPathSegment = HashUtils.hash(url);
        }
        return lastPathSegment;
    }

    /**
     * 读取缓存
     */
    public FileInputStream openCache(String url) {
        File cache = cacheFile(url);
        // Returns null on a miss or open failure, so callers must check before reading.
        if (!cache.exists()) {
            return null;
        }
        try {
            return SentryFileInputStream.Factory.create(new FileInputStream(cache), cache);
        } catch (IOException ignored) {
        }
        return null;
    }


    /**
     * 原子写入缓存
     *
     * <ol>
     *   <li>先写 .tmp 文件</li>
     *   <li>写完 flush + sync 确保数据落盘</li>
     *   <li>tmp → 正式文件（renameTo 操作系统级原子操作）</li>
     * </ol>
     */
    public boolean put(String url, byte[] data) throws IOException {
        // Taken before any file is touched, so concurrent puts and deletes of the same key don't
        // interleave their temp writes and renames.
        ReentrantLock lock = lockFor(url);
        lock.lock();
        try {
            File tmpFile = tempFile(url);
            File destFile = cacheFile(url);
            File metaFile = new File(destFile.getAbsolutePath() + ".meta");
            File metaTmpFile = new File(metaFile.getAbsolutePath() + ".tmp");
            try (FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(tmpFile), tmpFile)) {
                fos.write(data);
                fos.flush();
                // sync pushes the bytes to storage before the rename, so the rename publishes
                // content that has already been written.
                fos.getFD().sync();
            }
            try (FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(metaTmpFile), metaTmpFile)) {
                // Stored as decimal text, e.g. "2048", which get parses back with
                // Integer.parseInt.
                fos.write(String.valueOf(data.length).getBytes(StandardCharsets.UTF_8));
                fos.flush();
                fos.getFD().sync();
            }
            // Data is renamed before meta; if the meta rename then fails, the new data sits beside
            // the old meta, and get reports checkValid false unless the lengths happen to match.
            boolean renamed = tmpFile.renameTo(destFile);
            if (!renamed) {
                LogUtils.log(TAG, "putCache name 覆盖 failure " + url);
                // Deleting the destination and retrying covers the case where renameTo will not
                // replace an existing file.
                destFile.delete();
                renamed = tmpFile.renameTo(destFile);
                if (!renamed) {
                    throw new IOException("Failed to rename data file: " + tmpFile + " -> " + destFile);
                }
            }

            boolean metaRenamed = metaTmpFile.renameTo(metaFile);
            if (!metaRenamed) {
                metaFile.delete();
                metaRenamed = metaTmpFile.renameTo(metaFile);
                if (!metaRenamed) {
                    throw new IOException("Failed to rename meta file: " + metaTmpFile + " -> " + metaFile);
                }
            }
            LogUtils.log(TAG, "putCache success " + url + " (" + data.length + " bytes)");
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 加锁删除缓存文件及其 meta 文件
     */
    public void deleteCache(String url) {
        ReentrantLock lock = lockFor(url);
        lock.lock();
        try {
            File cache = cacheFile(url);
            File meta = new File(cache.getAbsolutePath() + ".meta");
            // Both deletes run regardless of each other's result; the results are only logged.
            boolean cacheDeleted = cache.delete();
            boolean metaDeleted = meta.delete();
            LogUtils.log(TAG, "remove cache file=" + cacheDeleted + ", meta=" + metaDeleted + " for " + url);
        } finally {
            lock.unlock();
        }
    }

    public boolean removeCache(String url) {
        LogUtils.log(TAG, "removeCache url " + url);
        deleteCache(url);
        // True when the data file is gone after the locked delete; a put that runs in between can
        // make it false.
        return !hasCache(url);
    }

    public void removeUnused(ArrayList urls) {
        File dir = routesDir();
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        HashSet activeKeys = new HashSet();
        for (String url : (ArrayList<String>) urls) {
            // Keys go through cacheKey so they compare directly against file names in the
            // directory.
            activeKeys.add(cacheKey(url));
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!f.isFile()) continue;
            String name = f.getName();
            // Any .tmp file, including "<key>.meta.tmp", is left over from an unfinished put and
            // is removed whatever its key.
            if (name.endsWith(".tmp")) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
                continue;
            }
            String key = name;
            if (name.endsWith(".meta")) {
                // Stripping ".meta" makes "home.meta" check against key "home", the same key as
                // its data file.
                key = name.substring(0, name.length() - ".meta".length());
            }
            if (!activeKeys.contains(key)) {
                boolean deleted = f.delete();
                // Removes the meta beside an unused data file; when f is itself the meta, this is
                // the file just deleted, so exists is false.
                File meta = new File(dir, key + ".meta");
                if (meta.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    meta.delete();
                }
                LogUtils.log(TAG, "removeUnusedFile: deleted " + name + " (" + deleted + ")");
            }
        }
    }
}
