package kd.fi.er.business.bizinterface.common.costorgusemode;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 费用承担组织（费用承担部门、公司）。
 */
public interface ICostOrgService {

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
}
