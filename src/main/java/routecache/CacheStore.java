package routecache;

/**
 * A store of route files by URL.
 */
public interface CacheStore {
    /**
     * The stored entry for url, or null when there is none.
     */
    CacheEntry get(String url);
}
