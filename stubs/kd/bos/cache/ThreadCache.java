/*
 * Platform stand-in: the cache of the current request's thread. A request of the host ends when
 * the client calls back, so the host clears it then (Host.deliverClientCallBacks).
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public final class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static boolean exists(String key) {
        return VALUES.get().containsKey(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    /** A new request starts with an empty cache. */
    public static void clear() {
        VALUES.get().clear();
    }
}
