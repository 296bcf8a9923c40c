/*
 * Turns a service name into an ITripService: a fixed map filled once in the static block gives the
 * Supplier, and its value becomes the supplier number of a new TripServiceImpl on each call.
 */
package kd.fi.er.business.trip.service.factory;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.service.impl.TripServiceImpl;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * 按服务名取商旅服务
 */
public class TripServiceFactory {

    private static final Map<String, Supplier> SERVICES = new HashMap<>(8);

    static {
        SERVICES.put("TTripService", Supplier.CHAILVYIHAO);
        SERVICES.put("ETripService", Supplier.ZHONGXING);
        SERVICES.put("DiDiTripService", Supplier.DIDI);
        SERVICES.put("MeiTuanTripService", Supplier.MEITUAN);
        SERVICES.put("CTripService", Supplier.XIECHENG);
    }

    /** The service of the supplier that the name stands for. */
    public static ITripService getTripService(String serviceName) {
        // An unlisted name gets null from the map, so getValue throws NullPointerException.
        return new TripServiceImpl(SERVICES.get(serviceName).getValue());
    }
}
