package kd.fi.er.business.trip.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商旅集成配置：按键读取 er_tripsyncconfig 中保存的配置值。
 */
public class TripSyncConfigUtil {

    private static final String ENTITY = "er_tripsyncconfig";

    /** "true" (any case) or "1" counts as on; anything else, or no value, as off. */
    public static boolean getBoolean(String key) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value", new QFilter[]{new QFilter("key", "=", key)});
        String value = row == null ? null : row.getString("value");
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** The configured value as an int, or the default when it is not configured or not a number. */
    public static int getIntValue(String key, int defaultValue) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value", new QFilter[]{new QFilter("key", "=", key)});
        try {
            return row == null ? defaultValue : Integer.parseInt(row.getString("value").trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
