package kd.fi.er.business.trip.v2.server.gtrip;

import java.util.Map;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 高德商旅：按字段映射调用服务商接口
 */
public class GtripFieldMappingInvoke {

    /** Sends the users selected by params (org, modifytime) to GAODE under the mapping code. */
    public static Object syncUser(String mappingNumber, Map<String, Object> params) {
        return TripCommonUtil.invoke(Supplier.GAODE.getValue(), "bos_user", null, mappingNumber, params);
    }
}
