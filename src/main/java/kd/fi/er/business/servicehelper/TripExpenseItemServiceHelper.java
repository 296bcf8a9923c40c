/*
 * Looks up one trip expense item id for a company and a vehicle value, by querying
 * er_tripexpenseitem together with the company's base-data filter.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 差旅费用项目
 */
public class TripExpenseItemServiceHelper {

    /** 公司可用的、对应交通工具（vehicle）的差旅费用项目，按编码取第一个；没有时为 null */
    public static Long getSingleTripExpItemByCompanyAndVehicle(Long companyId, String vehicle) {
        // The query is sorted by number and limited to 1 row, so the item with the lowest number
        // wins.
        DynamicObjectCollection items = QueryServiceHelper.query("er_tripexpenseitem", "id", new QFilter[]{new QFilter("vehicle", "=", vehicle),
            BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId)}, "number", 1);
        // When nothing matches, the result is null rather than an id.
        return items.isEmpty() ? null : items.get(0).getLong("id");
    }
}
