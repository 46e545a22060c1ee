package R;

public class FontCache {

    /**
     * One eagerly created shared instance. The constructor is package-private.
     */
    private static final FontCache instance = new FontCache();

    private final androidx.collection.f_2 cache;

    FontCache() {
        cache = new androidx.collection.f_2(20);
    }

    public static FontCache getInstance() {
        return instance;
    }

    public M.h_2 getFont(String key) {
        // Null keys are never cached: lookups return null and puts are ignored.
        if (key == null) {
            return null;
        }
        return (M.h_2) cache.get(key);
    }

    public void putFont(String key, M.h_2 font) {
        if (key == null) {
            return;
        }
        cache.put(key, font);
    }
}
