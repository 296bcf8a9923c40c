package kd.fi.er.business.trip.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 按组织同步人员到服务商
 */
public class TripUserInvoke {

    private final String supplierNumber;

    public TripUserInvoke(String supplierNumber) {
        this.supplierNumber = supplierNumber;
    }

    /**
     * param "orgList": one {org pk: last sync time} per org. The users of each org changed since
     * that time (all of them when it is null) are sent to the supplier.
     */
    public void execute(Map<String, List<Map<Long, Date>>> param) {
        for (Map<Long, Date> orgMap : param.get("orgList")) {
            for (Map.Entry<Long, Date> org : orgMap.entrySet()) {
                Map<String, Object> params = new HashMap<>(4);
                params.put("entryentity.dpt.id", org.getKey());
                if (org.getValue() != null) {
                    params.put("modifytime", org.getValue());
                }
                TripCommonUtil.invoke(supplierNumber, "bos_user", null, null, params);
            }
        }
    }
}
