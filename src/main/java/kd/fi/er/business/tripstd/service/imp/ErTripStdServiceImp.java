/*
 * Loads the trip area (er_triparea) whose cities list holds the given city, chosen among the
 * records the company may use, through the cache. A null city gives null without any query.
 */
package kd.fi.er.business.tripstd.service.imp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.tripstd.service.IErTripStdService;

/**
 * 差旅标准服务：出差地区（er_triparea，城市 cities）
 */
public class ErTripStdServiceImp implements IErTripStdService {

    @Override
    public DynamicObject getTripAreaByCityIdAndCompanyId(Long cityId, Long companyId) {
        if (cityId == null) {
            return null;
        }
        // Both filters must hold: the city match on the cities base-data list and the er_triparea
        // base-data filter for the company.
        return BusinessDataServiceHelper.loadSingleFromCache("er_triparea", new QFilter[]{new QFilter("cities.fbasedataid_id", "=", cityId),
            BaseDataServiceHelper.getBaseDataFilter("er_triparea", companyId)});
    }
}
