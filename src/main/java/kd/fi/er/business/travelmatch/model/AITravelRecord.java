/*
 * Carries the trip map the user confirmed, which is read when invoices are imported to build
 * trips.
 */
package kd.fi.er.business.travelmatch.model;

import kd.fi.er.business.travelmatch.buildtrip.TravelRecordMap;

/**
 * 用户确认后的智能行程，导入发票时按它生成行程
 */
public class AITravelRecord {

    /**
     * This field stays null until it is set.
     */
    private TravelRecordMap travelRecordMap;

    public TravelRecordMap getTravelRecordMap() {
        return travelRecordMap;
    }

    public void setTravelRecordMap(TravelRecordMap travelRecordMap) {
        this.travelRecordMap = travelRecordMap;
    }
}
