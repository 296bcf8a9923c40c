package kd.fi.er.business.isc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集成平台
 */
public class IscHelper {

    /** The value of an integration setting (isc_setting rows: name, value), or null when unset. */
    public static String getISCSettingValue(String name) {
        DynamicObject row = QueryServiceHelper.queryOne("isc_setting", "value", new QFilter[]{new QFilter("name", "=", name)});
        return row == null ? null : row.getString("value");
    }
}
