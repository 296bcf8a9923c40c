/*
 * Checks a trip row's expense item against the company that owns the row's new cost dept, clearing
 * the item and showing a tip when that company can't use it.
 */
package kd.fi.er.formplugin.daily.web.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 费用项目校验
 */
public class TempCheckExpenseItemUtils {

    /** 行程费用承担部门变化：行程的费用项目在部门所属公司不可用时清空，并提示。 */
    public static void checkExpenseItemTrip(DynamicObject costDept, IDataModel model, IFormView view, int tripIndex) {
        DynamicObject item = (DynamicObject) model.getValue("tripexpenseitem", tripIndex);
        Long companyId = costDept == null ? null : CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(costDept));
        // Nothing is checked when the row has no item or no company is found for the dept;
        // otherwise the item stays if er_tripexpenseitem holds it under the company's base-data
        // filter.
        if (item == null || companyId == null || QueryServiceHelper.exists("er_tripexpenseitem", new QFilter[]{
                new QFilter("id", "=", item.getPkValue()), BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId)})) {
            return;
        }
        model.setValue("tripexpenseitem", null, tripIndex);
        // The tip names the cleared item, whose name was read before the row was cleared.
        view.showTipNotification(ResManager.loadKDString("费用项目%s在费用承担部门所属公司不可用，已清空。", "TempCheckExpenseItemUtils_0",
                "fi-er-formplugin", item.getString("name")));
    }
}
