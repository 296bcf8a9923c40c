/*
 * Platform stand-in: the filters a base-data field's F7 list opens with: the records usable in the
 * bill's company (base-data org control) and the given extra filter; the stand-in keeps no data
 * permissions, so the permission filters are none.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class FilterUtil {
    public static List<QFilter> buildBaseDataPropertyQFilters(IDataModel model, String entityName, IBasedataField field, String appId,
            String permissionItemId, QFilter extraFilter) {
        List<QFilter> filters = new ArrayList<>();
        Object company = model.getProperty("company") == null ? null : model.getValue("company");
        if (company instanceof DynamicObject) {
            filters.add(BaseDataServiceHelper.getBaseDataFilter(entityName, ((Number) ((DynamicObject) company).getPkValue()).longValue()));
        }
        if (extraFilter != null) {
            filters.add(extraFilter);
        }
        return filters;
    }

    public static List<QFilter> buildDataPermissionFilter(String entityName, boolean checkRight, boolean includeDisabled) {
        return new ArrayList<>();
    }
}
