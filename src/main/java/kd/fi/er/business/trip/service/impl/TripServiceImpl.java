/*
 * Keeps one supplier number and gives it to each new TripUserInvoke, so every user sync it starts
 * goes to that supplier.
 */
package kd.fi.er.business.trip.service.impl;

import kd.fi.er.business.trip.service.iservice.ITripService;

/**
 * 一个服务商的商旅服务
 */
public class TripServiceImpl implements ITripService {

    private final String supplierNumber;

    public TripServiceImpl(String supplierNumber) {
        this.supplierNumber = supplierNumber;
    }

    @Override
    public TripUserInvoke getUserInvoke() {
        return new TripUserInvoke(supplierNumber);
    }
}
