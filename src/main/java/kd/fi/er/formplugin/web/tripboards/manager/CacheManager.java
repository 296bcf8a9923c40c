/*
 * Holds string values by key in one shared concurrent map; a repeated key replaces both the value
 * and the expiry.
 */
package kd.fi.er.formplugin.web.tripboards.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 商旅看板缓存：简单数据按键缓存，到期失效
 */
public class CacheManager {

    /** key -> {value, expiry time in milliseconds} */
    private static final Map<String, Object[]> SIMPLE_DATA = new ConcurrentHashMap<>();

    public static void putSimpleDataCache(String key, String value, int timeoutSeconds) {
        // Multiplying by 1000L keeps the sum in long: 90 seconds adds 90000 ms.
        SIMPLE_DATA.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }
}
