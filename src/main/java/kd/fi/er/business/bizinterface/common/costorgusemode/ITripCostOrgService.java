/*
 * Adds trip-bill rules on top of ICostOrgService: the travel quota control department, and lifting
 * the first trip's cost department and company to the header unless the company bears cost at bill
 * level. The view overloads update the row first and then sync the header.
 */
package kd.fi.er.business.bizinterface.common.costorgusemode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 差旅单据的费用承担组织。
 */
public interface ITripCostOrgService extends ICostOrgService {

    /** 差旅额度控制部门 quotactldept：公司参数 travelquotactldept 为 "1" 时取费用承担部门，否则取申请部门（org）。 */
    default void setTravelQuotactlDept(IDataModel model) {
        Object byCostDept = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company")), "travelquotactldept");
        // A missing parameter becomes "null" and so selects the applying org.
        model.setValue("quotactldept", "1".equals(String.valueOf(byCostDept)) ? model.getValue("costdept") : model.getValue("org"));
    }

    /** 行程费用承担部门变化：明细级、混合承担时首个行程的费用承担部门即表头的。 */
    default void entryCostDeptChange(IDataModel model, DynamicObject costDept, int tripIndex) {
        // Only the first trip row feeds the header; edits on later rows, or a cleared department,
        // change nothing.
        if (tripIndex == 0 && costDept != null
                && ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(model.getValue("company"))) != 1) {
            model.setValue("costdept", costDept);
        }
    }

    /** 行程费用承担部门变化（行程子页面）：行程的费用承担公司随部门取，首个行程的带到表头。 */
    default void entryCostDeptChange(IFormView view, DynamicObject costDept, int tripIndex) {
        // The row's cost company is derived first, then the header department is synced from row
        // 0.
        setEntryCostCompany(view, costDept, tripIndex);
        entryCostDeptChange(view.getModel(), costDept, tripIndex);
    }

    /** 行程费用承担公司变化：明细级、混合承担时首个行程的费用承担公司即表头的。 */
    default void entryCostCompany(IDataModel model, DynamicObject costCompany, int tripIndex) {
        if (tripIndex == 0 && costCompany != null
                && ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(model.getValue("company"))) != 1) {
            model.setValue("costcompany", costCompany);
        }
    }

    /** 行程费用承担公司变化（行程子页面）。 */
    default void entryCostCompanyChange(IFormView view, int tripIndex, DynamicObject costCompany) {
        // Unlike the department overload, no row company lookup happens here; only the header sync
        // runs.
        entryCostCompany(view.getModel(), costCompany, tripIndex);
    }
}
