package kd.fi.er.formplugin.daily.mobile.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;

/**
 * 费用单据（含移动端）界面控制
 */
public class CommonViewControlUtil {

    private static final String APPLIER_FORM = "er_daily_applier_mb";

    /** Opens the applier picker for the bill; it closes back to the plugin under its form id. */
    public static void changeApplier(String entityName, AbstractFormPlugin plugin, IFormView view) {
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("billtype", entityName);
        customParam.put("applier", ErCommonUtils.getPk(view.getModel().getValue("applier")));
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formId", APPLIER_FORM);
        paramMap.put("formName", ResManager.loadKDString("更换申请人", "CommonViewControlUtil_0", "fi-er-formplugin"));
        paramMap.put("customParam", customParam);
        paramMap.put("needCallBack", true);
        ShowPageUtils.showPage(paramMap, plugin);
    }

    /**
     * The approved total of the expense rows (bill currency): into approveamount where the bill has both,
     * and onto label_expense_amount. 抵扣后金额的显示：启用发票税额抵扣且有明细带可抵扣税额时，显示明细的可抵扣税额
     */
    public static void setExpenseAmount(IDataModel model, IFormView view) {
        BigDecimal total = AmountUtils.getEntryAmount(model, "expenseentryentity", "expeapprovecurramount");
        if (model.getProperty("approveamount") != null && model.getProperty("expenseentryentity") != null) {
            model.setValue("approveamount", total);
        }
        setAmountToLabel(model, view, "expenseentryentity", "expeapprovecurramount", "label_expense_amount",
                (DynamicObject) model.getValue("currency"));
        if (model.getProperty("deductibletax") == null) {
            return;
        }
        String entryKey = ErEntityTypeUtils.getBillType(view.getEntityId()).getEntryKey();
        boolean deductible = ErStdConfig.getInvoiceCloudDeductible() && model.getEntryEntity(entryKey) != null
                && model.getEntryEntity(entryKey).stream().anyMatch(row -> row.getBigDecimal("deductibletax").signum() != 0);
        view.setVisible(deductible, "deductibletax");
    }

    /** The sum of an entry field on a label, as the current user reads money in the currency. */
    public static void setAmountToLabel(IDataModel model, IFormView view, String entry, String field, String labelKey,
            DynamicObject currency) {
        Label label = view.getControl(labelKey);
        if (label != null) {
            label.setText(AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency,
                    AmountUtils.getEntryAmount(model, entry, field)));
        }
    }

    /** The expense header and its delete label show only while the bill has expense rows. */
    public static void expensePageRules(IDataModel model, IFormView view) {
        view.setVisible(model.getEntryRowCount("expenseentryentity") > 0, "expenseflex", "label_expense_delete");
    }
}
