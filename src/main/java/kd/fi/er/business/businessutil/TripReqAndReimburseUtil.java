package kd.fi.er.business.businessutil;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅申请与报销公共方法
 */
public class TripReqAndReimburseUtil {

    /**
     * The full address of a travel item icon on the current site: a path relative to the site is
     * joined to the context path with exactly one slash between them; a full http(s) address is
     * kept as it is.
     */
    public static String getTripItemIcon(String clientFullContextPath, String iconPath) {
        if (StringUtils.startsWithAny(iconPath, "http://", "https://")) {
            return iconPath;
        }
        return StringUtils.removeEnd(clientFullContextPath, "/") + "/" + StringUtils.removeStart(iconPath, "/");
    }
}
