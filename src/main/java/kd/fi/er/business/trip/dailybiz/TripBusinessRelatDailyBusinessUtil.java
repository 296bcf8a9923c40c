/*
 * Reads the traveler of a trip order as a primary key through ErCommonUtils.getPk, for filling in
 * the travelers of expense rows.
 */
package kd.fi.er.business.trip.dailybiz;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 差旅订单与费用业务的关联
 */
public class TripBusinessRelatDailyBusinessUtil {

    /** 订单的出行人 */
    public static Long getOrderTravelerId(DynamicObject order) {
        return ErCommonUtils.getPk(order.get("traveler"));
    }
}
