package routecache;

import java.io.File;
import java.io.InputStream;

/**
 * One cached file: its bytes as a stream and whether they are whole. file and filePath are set
 * when the entry is backed by a file on disk.
 */
public class CacheEntry {
    public int length;
    public InputStream inputStream;
    /** The stored length matched the bytes read. */
    public boolean complete;
    /** An empty file is a valid entry. */
    public boolean allowEmpty;
    public File file;
    public String filePath;

    public CacheEntry(int length, InputStream inputStream, boolean complete, boolean allowEmpty) {
        this.length = length;
        this.inputStream = inputStream;
        this.complete = complete;
        this.allowEmpty = allowEmpty;
    }

    public boolean exists() {
        return inputStream != null;
    }

    /**
     * Exists, and is either non-empty and complete or empty where that is allowed.
     */
    public boolean isValid() {
        if (!exists()) {
            return false;
        }
        return length > 0 ? complete : allowEmpty;
    }
}
