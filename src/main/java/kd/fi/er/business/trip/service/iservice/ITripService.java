package kd.fi.er.business.trip.service.iservice;

import kd.fi.er.business.trip.service.impl.TripUserInvoke;

/**
 * 商旅服务商服务
 */
public interface ITripService {

    /** 同步人员 */
    TripUserInvoke getUserInvoke();
}
