package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * 成本中心：成本中心（bd_costcenter：dept 责任部门、accountorg 核算组织、isleaf、enable）随费用承担部门、
 * 费用承担公司带出。成本中心使用模式为 "0" 时不使用成本中心。
 */
public class ErCostCenterUtil {

    private static final String ENTRY = "expenseentryentity";

    /** The enabled leaf cost center of the department (within the accounting org when given), or null. */
    private static Long findCostCenter(Long deptId, Long accountOrgId) {
        if (deptId == null) {
            return null;
        }
        QFilter filter = new QFilter("dept", "=", deptId).and("enable", "=", "1").and("isleaf", "=", Boolean.TRUE);
        if (accountOrgId != null) {
            filter.and("accountorg", "=", accountOrgId);
        }
        DynamicObject row = QueryServiceHelper.queryOne("bd_costcenter", "id", new QFilter[]{filter});
        return row == null ? null : row.getLong("id");
    }

    private static boolean useCostCenter(IDataModel model) {
        return !"0".equals(ErCommonUtils.getCostOrgUseMode(ErCommonUtils.getPk(model.getValue("company"))));
    }

    /** Shows the cost center fields only when the company uses cost centers. */
    public static void dealCostCenter(IFormView view) {
        view.setVisible(useCostCenter(view.getModel()), "std_costcenter", "std_entrycostcenter");
    }

    /** The header cost center from the cost department and cost company (when cost centers are used). */
    public static void initHeadCostCenter(IFormView view, boolean keepFilled) {
        IDataModel model = view.getModel();
        if (!useCostCenter(model) || (keepFilled && model.getValue("std_costcenter") != null)) {
            return;
        }
        model.setValue("std_costcenter", findCostCenter(ErCommonUtils.getPk(model.getValue("costdept")),
                ErCommonUtils.getPk(model.getValue("costcompany"))));
    }

    /**
     * Clears the cost center, cost department and cost company when their record is disabled or
     * gone; returns whether all of them were valid.
     */
    public static boolean checkCostOrg(AbstractFormPlugin plugin, String scene) {
        IDataModel model = plugin.getModel();
        boolean valid = true;
        String[][] fields = {{"std_costcenter", "bd_costcenter"}, {"costdept", "bos_org"}, {"costcompany", "bos_org"}};
        for (String[] field : fields) {
            Long id = model.getProperty(field[0]) == null ? null : ErCommonUtils.getPk(model.getValue(field[0]));
            if (id != null && !QueryServiceHelper.exists(field[1], new QFilter[]{new QFilter("id", "=", id),
                    new QFilter("enable", "!=", "0")})) {
                model.setValue(field[0], null);
                valid = false;
            }
        }
        return valid;
    }

    /** A new header cost company re-derives the header cost center. */
    public static void headCostCompanyChange(DynamicObject costCompany, IFormView view) {
        initHeadCostCenter(view, false);
    }

    /** A new company re-derives the header cost center from the cost department. */
    public static void costDeptChange(IFormView view) {
        initHeadCostCenter(view, false);
    }

    /** A new cost company on the current expense row re-derives that row's cost center. */
    public static void entryCostCompanyChange(IFormView view) {
        IDataModel model = view.getModel();
        initEntryCostCenter(model, ENTRY, model.getEntryCurrentRowIndex(ENTRY), -1);
    }

    public static boolean isLeafCostCenter(Object costCenter) {
        Long id = ErCommonUtils.getPk(costCenter);
        return id != null && QueryServiceHelper.exists("bd_costcenter",
                new QFilter[]{new QFilter("id", "=", id), new QFilter("isleaf", "=", Boolean.TRUE)});
    }

    /** The header cost center goes to the expense rows: every row, or (syncAll false) rows without one. */
    public static void headCostCenterChange(IFormView view, Object costCenter, boolean syncAll) {
        IDataModel model = view.getModel();
        for (int i = 0; i < model.getEntryRowCount(ENTRY); i++) {
            if (syncAll || model.getValue("std_entrycostcenter", i) == null) {
                model.setValue("std_entrycostcenter", costCenter, i);
            }
        }
    }

    /** Off bill level, the first row's cost center leads the header one. */
    public static void costEntryCenterChangeForPC(IFormView view, Object costCenter, int rowIndex) {
        if (rowIndex == 0 && !"1".equals(CommonServiceHelper.getBillCostOrgShowType(view))) {
            view.getModel().setValue("std_costcenter", costCenter);
        }
    }

    /** The row's cost center from the department alone (any accounting org). */
    public static void setCostCenterByCostDept(IFormView view, String entry, DynamicObject costDept, int rowIndex, int parentIndex) {
        view.getModel().setValue("std_entrycostcenter", findCostCenter(ErCommonUtils.getPk(costDept), null), rowIndex, parentIndex);
    }

    /** The row's cost center from its cost department and cost company. */
    public static void initEntryCostCenter(IDataModel model, String entry, int rowIndex, int parentIndex) {
        if (rowIndex < 0 || !useCostCenter(model)) {
            return;
        }
        model.setValue("std_entrycostcenter", findCostCenter(ErCommonUtils.getPk(model.getValue("entrycostdept", rowIndex, parentIndex)),
                ErCommonUtils.getPk(model.getValue("entrycostcompany", rowIndex, parentIndex))), rowIndex, parentIndex);
    }

    /** 合同费用行：成本中心的核算组织带入该行的费用承担公司 */
    public static void costEntryCenterChangeContractForPC(IFormView view, Object costCenter, int rowIndex) {
        DynamicObject center = QueryServiceHelper.queryOne("bd_costcenter", "accountorg",
                new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(costCenter))});
        if (center != null && center.get("accountorg") != null) {
            view.getModel().setValue("entrycostcompany", center.get("accountorg"), rowIndex);
        }
    }

    /** 表头成本中心变化（差旅）：单据级承担时各行程的成本中心随之，其它方式下只补没有成本中心的行程。 */
    public static void costCenterChangeForTrip(IFormView view, Object costCenter) {
        IDataModel model = view.getModel();
        boolean billLevel = "1".equals(CommonServiceHelper.getBillCostOrgShowType(view));
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            if (billLevel || model.getValue("std_entrycostcenter", i) == null) {
                model.setValue("std_entrycostcenter", costCenter, i);
            }
        }
    }

    /** 行程成本中心变化：非单据级承担时首个行程的成本中心即表头的。 */
    public static void costEntryCenterChangeForTripPC(IFormView view, Object costCenter, int tripIndex) {
        costEntryCenterChangeForPC(view, costCenter, tripIndex);
    }

    /** 明细成本中心变化：明细的费用承担公司取成本中心的核算组织。 */
    public static void travelEntryCostCenterChangeForPC(IFormView view, Object costCenter, int rowIndex, int tripIndex) {
        Object accountOrg = accountOrgOf(costCenter);
        if (accountOrg != null) {
            view.getModel().setValue("travelcostcompany", accountOrg, rowIndex, tripIndex);
        }
    }

    /** 行程成本中心变化（移动端行程页）：行程的费用承担公司取成本中心的核算组织。 */
    public static void mobSecondcostEntryCenterChange(IFormView view, Object costCenter, int tripIndex) {
        Object accountOrg = accountOrgOf(costCenter);
        if (accountOrg != null) {
            view.getModel().setValue("entrycostcompany", accountOrg, tripIndex);
        }
    }

    /** The accounting org of a cost center, or null. */
    private static Object accountOrgOf(Object costCenter) {
        Long id = ErCommonUtils.getPk(costCenter);
        DynamicObject center = id == null ? null
                : QueryServiceHelper.queryOne("bd_costcenter", "accountorg", new QFilter[]{new QFilter("id", "=", id)});
        return center == null ? null : center.get("accountorg");
    }
}
