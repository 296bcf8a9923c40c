package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用通用工具
 */
public class ErCommonUtils {

    /**
     * The pk of a base-data value as a Long: a DynamicObject gives its pk, a number or numeric
     * text is converted, null and anything else give null.
     */
    public static Long getPk(Object value) {
        if (value instanceof DynamicObject) {
            return getPk(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                return new BigDecimal(((String) value).trim()).longValue();
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** 行支模式：收款信息按使用组织管控 */
    public static boolean isXkModeType() {
        return ErStdConfig.getBoolean("xkModeType");
    }
}
