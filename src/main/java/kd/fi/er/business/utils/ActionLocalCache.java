package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;

/**
 * 当前请求内的计算结果缓存：同一请求上下文内，同一键只计算一次
 */
public class ActionLocalCache {

    private static final Map<RequestContext, ActionLocalCache> CACHES = new WeakHashMap<>();

    private final Map<String, Object> values = new HashMap<>();

    /** The memo of the current request context. */
    public static synchronized ActionLocalCache get() {
        return CACHES.computeIfAbsent(RequestContext.get(), c -> new ActionLocalCache());
    }

    /** The value memoised under key and subKey, computed by the supplier on first use. */
    public synchronized Object get(String key, String subKey, Supplier<Object> supplier) {
        return values.computeIfAbsent(key + "#" + subKey, k -> supplier.get());
    }

    /** Records a value for the rest of the request, such as a flag that later steps read. */
    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    /** The value recorded under the key, or the default when none is. */
    public synchronized Object getDefaultIfNull(String key, Object defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : value;
    }
}
