/*
 * Keeps one LRU cache of Lottie compositions keyed by string, shared through the static instance
 * that getInstance() returns; a null key makes getFont return null and makes putFont do nothing.
 */
package R;

public class FontCache {

    private static final FontCache instance = new FontCache();

    private final androidx.collection.LruCache cache;

    FontCache() {
        // Capacity 20: androidx LruCache counts each entry as size 1 by default, so at most 20
        // compositions are held before the least recently used entry is evicted.
        cache = new androidx.collection.LruCache(20);
    }

    public static FontCache getInstance() {
        return instance;
    }

    public com.airbnb.lottie.LottieComposition getFont(String key) {
        if (key == null) {
            return null;
        }
        return (com.airbnb.lottie.LottieComposition) cache.get(key);
    }

    public void putFont(String key, com.airbnb.lottie.LottieComposition font) {
        if (key == null) {
            return;
        }
        cache.put(key, font);
    }
}
