package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 费用项目服务：费用项目（er_expenseitemedit）启用，且未限定部门或限定的部门（depts）包含承担部门时可用
 */
public class ExpenseItemServiceHelper {

    /** The F7 filter of expense items usable for the cost department (null: any department). */
    public static QFilter getExpenseItemFilter(Long costDeptId) {
        QFilter depts = new QFilter("depts", "is null", null);
        if (costDeptId != null) {
            depts.or("depts.fbasedataid", "=", costDeptId);
        }
        return new QFilter("enable", "=", "1").and(depts);
    }

    /** Whether the item may stay on the expense row, given the row's cost department. */
    public static boolean checkExpenseItem(IDataModel model, int rowIndex, Long expenseItemId) {
        DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit",
                new QFilter[]{new QFilter("id", "=", expenseItemId),
                        getExpenseItemFilter(ErCommonUtils.getPk(model.getValue("entrycostdept", rowIndex)))});
        return item != null;
    }
}
