package kd.fi.er.business.tripstd.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 差旅标准服务
 */
public interface IErTripStdService {

    /** 公司可用的、包含该城市的出差地区；没有时为 null */
    DynamicObject getTripAreaByCityIdAndCompanyId(Long cityId, Long companyId);
}
