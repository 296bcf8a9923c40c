/*
 * Pulls DIDI's car rules: porttype pull makes TripCommonUtil.invoke send no rows and instead save
 * the answered rows as er_trip_carregulation records tied to the DIDI supplier record.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 滴滴：拉取用车制度
 */
public class DiDiTripCarRegulationInvoke {

    /** Fetches DIDI's car rules into er_trip_carregulation. */
    public void execute() {
        Map<String, Object> params = new HashMap<>(2);
        params.put("porttype", "pull");
        TripCommonUtil.invoke(Supplier.DIDI.getValue(), "er_trip_carregulation", null, null, params);
    }
}
