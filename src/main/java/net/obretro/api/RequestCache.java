/*
 * Holds a small, process-wide, in-memory LRU cache of responses keyed by Request, reached only
 * through static methods on one private instance. Because keys are compared with Request.equals, a
 * lookup hits only when type, method, path, params and flags all match. Invalidation works by
 * scanning the current keys with a Condition and removing those that satisfy it.
 */
package net.obretro.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.obretro.utils.Condition;
import net.obretro.utils.ExtLruCache;
import net.obretro.utils.Ln;

class RequestCache {

    /**
     * At most 36 responses are held; beyond that the cache class decides what to drop.
     */
    private static final int ITEMS_COUNT = 36;
    private static final RequestCache INSTANCE = new RequestCache();
    private static final String TAG = RequestCache.class.getSimpleName();

    private final ExtLruCache<Request, Response> cache;

    private RequestCache() {
        cache = new ExtLruCache<>(ITEMS_COUNT);
    }

    /**
     * Returns null on a miss; only hits are logged.
     */
    public static Response get(Request request) {
        Response response = INSTANCE.cache.get(request);
        if (response != null) {
            Ln.d(TAG, "memory cache hit " + request.dataType());
        }

        return response;
    }

    public static void put(Request request, Response response) {
        Ln.d(TAG, "memory cache update " + request.dataType());
        INSTANCE.cache.put(request, response);
    }

    public static void clear() {
        INSTANCE.cache.evictAll();
    }

    public static void remove(Request key) {
        INSTANCE.cache.remove(key);
    }

    /**
     * For each condition, collects the matching keys first and then hands that list to the cache's
     * remove.
     */
    public static void invalidate(List<Condition<Request>> conditions) {
        for (Condition<Request> c : conditions) {
            INSTANCE.cache.remove(findAll(c));
        }
    }

    /**
     * Checks every key present at call time; the result may be empty, and the logged count shows
     * how many matched.
     */
    public static List<Request> findAll(Condition<Request> condition) {
        List<Request> result = new ArrayList<Request>();

        Set<Request> requests = INSTANCE.cache.keys();
        for (Request req : requests) {
            if (condition.satisfied(req)) {
                result.add(req);
            }
        }

        Ln.d(TAG, "Found %s entries", result.size());

        return result;
    }

}
