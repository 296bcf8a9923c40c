/*
 * Default methods a bill plugin calls to keep the cost department, cost company, cost centres and
 * paying company in step between the header and the trip rows. Which side leads is decided per
 * call by the company's show type: 1 is bill level, 2 row level, 3 mixed. At bill level, header
 * changes are pushed to every trip; otherwise the first trip can feed the header. The company is
 * read from the model, so it must be set first, and checkOrgOnsubmit applies the same split to a
 * bill object.
 */
package kd.fi.er.business.bizinterface.common.costorgusemode;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.bizinterface.dto.CheckResult;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;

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
        // Type 1 means the header leads, so deleting trips changes nothing; with no trips left
        // there is no row 0 to copy from.
        if (ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(model.getValue("company"))) == 1
                || model.getEntryRowCount("tripentry") == 0) {
            return;
        }
        // Row 0 is whichever trip is first after the delete, e.g. deleting the first of three
        // trips makes the former second trip's department the header's.
        model.setValue("costdept", model.getValue("entrycostdept", 0));
        model.setValue("costcompany", model.getValue("entrycostcompany", 0));
    }

    /** 费用承担部门未填时取申请部门（org），再按费用承担部门、公司带出表头成本中心（已有的不变）。 */
    default void initCostCenter(IFormView view) {
        IDataModel model = view.getModel();
        // Only an empty cost department is filled, and only when an applying org exists, so a
        // department already on the bill is kept.
        if (model.getValue("costdept") == null && model.getValue("org") != null) {
            model.setValue("costdept", model.getValue("org"));
        }
        // Runs after the department default, so the cost centre is derived from the department
        // just set.
        ErCostCenterUtil.initHeadCostCenter(view, true);
    }

    /**
     * 支付公司 paycompany：费用承担公司的默认支付公司（参数 paycompany，未设置为其本身）；
     * keepFilled（打开已保存的单据时）保留单据上已有的支付公司。单据没有支付公司字段或未填费用承担公司时不变。
     */
    default void setFundingOrg(IFormView view, boolean keepFilled) {
        IDataModel model = view.getModel();
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        // Three early exits: the form has no paycompany field, there is no cost company to derive
        // from, or keepFilled is set and a pay company is present. Without keepFilled, an existing
        // pay company is overwritten.
        if (model.getProperty("paycompany") == null || costCompany == null || keepFilled && model.getValue("paycompany") != null) {
            return;
        }
        model.setValue("paycompany", CoreBaseBillServiceHelper.getDefaultPayCompany(costCompany));
    }

    /**
     * 费用承担组织必录：单据级（参数 expenseassumeshowtypes 1）表头费用承担部门、公司必录，明细级（2）行程的必录，
     * 混合（3）两者都必录；公司使用成本中心（costorgusemode 不为 "0"）时同级的成本中心也必录。
     */
    default void setOrgMustInput(IFormView view) {
        IDataModel model = view.getModel();
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // Without a company no parameter can be read, so nothing is made mandatory.
        if (companyId == null) {
            return;
        }
        int showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
        // Any value other than "0", including null, counts as using cost centres.
        boolean costCenter = !"0".equals(ErCommonUtils.getCostOrgUseMode(companyId));
        List<String> keys = new ArrayList<>();
        // "Not 2" covers types 1 and 3, and "not 1" covers 2 and 3, so mixed marks both sets; e.g.
        // type 2 with cost centres gives entrycostdept, entrycostcompany and std_entrycostcenter.
        if (showType != 2) {
            keys.add("costdept");
            keys.add("costcompany");
            if (costCenter) {
                keys.add("std_costcenter");
            }
        }
        if (showType != 1) {
            keys.add("entrycostdept");
            keys.add("entrycostcompany");
            if (costCenter) {
                keys.add("std_entrycostcenter");
            }
        }
        for (String key : keys) {
            // Keys with no control, or whose control is not a field edit, are skipped; this method
            // only turns must-input on.
            if (view.getControl(key) instanceof FieldEdit) {
                ((FieldEdit) view.getControl(key)).setMustInput(true);
            }
        }
    }

    /** 单据记下公司的费用承担方式（expensesassumeshowtypes："1" 单据级，"2" 明细级，"3" 混合）。 */
    default void setExpenseAssumeShowTypes(IDataModel model) {
        // Skipped when the bill has no such field; the int type is stored as a string, e.g. 3
        // becomes "3".
        if (model.getProperty("expensesassumeshowtypes") != null) {
            model.setValue("expensesassumeshowtypes",
                    String.valueOf(ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(model.getValue("company")))));
        }
    }

    /** 单据记下是否允许修改费用承担组织（altercostorg）：公司参数 altercostorginfo 为 "1" 时允许。 */
    default void enableAlterCostOrgInfo(IDataModel model) {
        if (model.getProperty("altercostorg") != null) {
            Object allow = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company")), "altercostorginfo");
            // String.valueOf turns a null parameter into "null", so a missing parameter reads as
            // not allowed.
            model.setValue("altercostorg", "1".equals(String.valueOf(allow)));
        }
    }

    /**
     * 表头费用承担部门变化：费用承担公司取部门所属的核算组织（当前的在部门路径上时保留）；单据级承担时各行程的费用承担部门随之；
     * 表头成本中心按新部门重取。
     */
    default void costDeptChange(IFormView view, DynamicObject costDept) {
        IDataModel model = view.getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");
        // A cleared department or a missing company changes nothing.
        if (costDept == null || company == null) {
            return;
        }
        // Parent search is on, and the current cost company is passed so that the lookup can keep
        // it.
        model.setValue("costcompany", CoreBaseBillServiceHelper.getAccountOrgId(new CostDeptF7ChangePram(Boolean.TRUE, costDept,
                (DynamicObject) model.getValue("costcompany"), company)));
        // Only at bill level does every trip row take the header department; at row or mixed level
        // trips keep their own.
        if (ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company)) == 1) {
            for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
                model.setValue("entrycostdept", costDept, i);
            }
        }
        // Runs after the cost company and trip rows have been updated to the new department.
        ErCostCenterUtil.costDeptChange(view);
    }

    /** 表头费用承担公司变化：单据级承担时各行程的费用承担公司随之。 */
    default void cotsCompanyChange(IFormView view, DynamicObject costCompany) {
        IDataModel model = view.getModel();
        // A cleared company, or any type other than bill level, leaves the trips alone.
        if (costCompany == null || ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(model.getValue("company"))) != 1) {
            return;
        }
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            model.setValue("entrycostcompany", costCompany, i);
        }
    }

    /** 行程的费用承担公司取其费用承担部门所属的核算组织（行程当前的在部门路径上时保留）。 */
    default void setEntryCostCompany(IFormView view, DynamicObject costDept, int tripIndex) {
        IDataModel model = view.getModel();
        // A cleared row department leaves the row's cost company unchanged.
        if (costDept == null) {
            return;
        }
        // The row's own current cost company is the one offered for keeping, while the bill's
        // company comes from the header.
        model.setValue("entrycostcompany", CoreBaseBillServiceHelper.getAccountOrgId(new CostDeptF7ChangePram(Boolean.TRUE, costDept,
                (DynamicObject) model.getValue("entrycostcompany", tripIndex), (DynamicObject) model.getValue("company"))), tripIndex);
    }

    /** 提交（保存）前的费用承担组织检查：单据级承担要有表头费用承担部门、公司，明细级、混合承担每个行程都要有。 */
    default CheckResult checkOrgOnsubmit(DynamicObject bill) {
        // Bill level checks only the header; trip rows are not examined.
        if (ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(bill.get("company"))) == 1) {
            return bill.get("costdept") == null || bill.get("costcompany") == null ? CheckResult.fail() : CheckResult.success();
        }
        // Row and mixed levels check each trip and stop at the first gap; header fields are not
        // checked here even for mixed. A bill with no trips passes.
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            if (trip.get("entrycostdept") == null || trip.get("entrycostcompany") == null) {
                return CheckResult.fail();
            }
        }
        return CheckResult.success();
    }
}
