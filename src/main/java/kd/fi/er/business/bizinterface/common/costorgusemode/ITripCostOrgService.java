package kd.fi.er.business.bizinterface.common.costorgusemode;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 差旅单据的费用承担组织。
 */
public interface ITripCostOrgService {

    /**
     * 删除行程后：费用按明细承担（参数 expenseassumeshowtypes 2 明细级、3 混合）时，表头费用承担部门、公司取首个行程的；
     * 没有行程时不变。
     */
    default void setHeadCost(IFormView view, AfterDeleteRowEventArgs e) {
        IDataModel model = view.getModel();
        if (ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(model.getValue("company"))) == 1
                || model.getEntryRowCount("tripentry") == 0) {
            return;
        }
        model.setValue("costdept", model.getValue("entrycostdept", 0));
        model.setValue("costcompany", model.getValue("entrycostcompany", 0));
    }

    /** 差旅额度控制部门 quotactldept：公司参数 travelquotactldept 为 "1" 时取费用承担部门，否则取申请部门（org）。 */
    default void setTravelQuotactlDept(IDataModel model) {
        Object byCostDept = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company")), "travelquotactldept");
        model.setValue("quotactldept", "1".equals(String.valueOf(byCostDept)) ? model.getValue("costdept") : model.getValue("org"));
    }
}
