package net.obretro.utils;

import android.util.LruCache;

import java.util.Collection;
import java.util.Set;

/**
 * LruCache that can also list its keys and drop several entries at once.
 */
public class ExtLruCache<K, V> extends LruCache<K, V> {

    public ExtLruCache(int maxSize) {
        super(maxSize);
    }

    /**
     * A snapshot, ordered from least to most recently used. Changing it does not touch the cache.
     */
    public Set<K> keys() {
        return snapshot().keySet();
    }

    public void remove(Collection<K> keys) {
        for (K key : keys) {
            remove(key);
        }
    }
}
