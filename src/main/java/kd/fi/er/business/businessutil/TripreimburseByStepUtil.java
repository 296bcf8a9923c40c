/*
 * Supports step-by-step filling of a trip reimbursement bill. It reads whether AI auto import and
 * step filling are on, and checks the current step before the user leaves it. checkStep returns a
 * Tuple whose item1 is the pass flag and item2 the message; these are built only through pass and
 * fail, and step 3 is handed to checkTrips. Field labels in messages come from the model's display
 * names.
 */
package kd.fi.er.business.businessutil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 差旅报销分步填单
 */
public class TripreimburseByStepUtil {

    /**
     * {自动智能导入, 分步填单}：自动智能导入取单据公司的参数 aiautoimport（"1" 开启），
     * 分步填单取配置 stepformfilling
     */
    public static Object[] getStepAndAutoTupleResult(DynamicObject bill) {
        // The parameter is read for the bill's company; a missing value, or anything other than
        // "1", means auto import is off.
        Object autoImport = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(bill.get("company")), "aiautoimport");
        Boolean auto = autoImport != null && "1".equals(autoImport.toString());
        Boolean step = ErStdConfig.getBoolean("stepformfilling");
        return new Object[]{auto, step};
    }

    /** 单据的分步填单标记：分步填单为 1，自动智能导入为 2，两者都开启为 3，都未开启为 0。 */
    public static int getStepAndAutoIntResult(IFormView view) {
        Object[] stepAndAuto = getStepAndAutoTupleResult(view.getModel().getDataEntity());
        // For example, step filling on and auto import on give 1 + 2 = 3; auto import alone gives
        // 2.
        return ((Boolean) stepAndAuto[1] ? 1 : 0) + ((Boolean) stepAndAuto[0] ? 2 : 0);
    }

    /**
     * 离开一步（step，1 起）前的检查，不通过时 item1 为 false、item2 为提示：
     * 1 基本信息：申请人、公司、费用承担部门、费用承担公司、币别必填；
     * 2 发票：启用发票云时不能有查验不通过的发票；
     * 3 行程：至少一个行程，每个行程要有出发地、目的地、开始和结束日期，其明细要有费用项目；
     * 4 收付款：有付现金额时要有收款信息；其它步骤不检查。
     */
    public static Tuple<Boolean, String> checkStep(IFormView view, boolean invoiceEnabled, int step) {
        IDataModel model = view.getModel();
        List<String> missing = new ArrayList<>();
        switch (step) {
            case 1:
                // All blank fields are gathered before failing, so one message names every one,
                // such as "company、currency".
                for (String field : new String[]{"applier", "company", "costdept", "costcompany", "currency"}) {
                    if (model.getValue(field) == null) {
                        missing.add(displayName(model, field));
                    }
                }
                return missing.isEmpty() ? pass() : fail(ResManager.loadKDString("请填写%s。", "TripreimburseByStepUtil_0",
                        "fi-er-business", String.join("、", missing)));
            case 2:
                // Only invoices with ie_validatest "2" block, and only when invoiceEnabled is
                // true; other statuses pass.
                boolean failedInvoice = invoiceEnabled && model.getEntryEntity("invoiceentry").stream()
                        .anyMatch(invoice -> "2".equals(invoice.getString("ie_validatest")));
                return failedInvoice ? fail(ResManager.loadKDString("存在查验不通过的发票，请处理后再继续。", "TripreimburseByStepUtil_1",
                        "fi-er-business")) : pass();
            case 3:
                return checkTrips(model);
            case 4:
                // A positive encashamount with no accountentry rows fails; a zero amount passes
                // even without rows.
                boolean needAccount = ((BigDecimal) model.getValue("encashamount")).signum() > 0 && model.getEntryRowCount("accountentry") == 0;
                return needAccount ? fail(ResManager.loadKDString("请填写收款信息。", "TripreimburseByStepUtil_2", "fi-er-business")) : pass();
            // Step 5 (confirm) and any other value pass unchecked.
            default:
                return pass();
        }
    }

    private static Tuple<Boolean, String> checkTrips(IDataModel model) {
        if (model.getEntryRowCount("tripentry") == 0) {
            return fail(ResManager.loadKDString("请填写行程。", "TripreimburseByStepUtil_3", "fi-er-business"));
        }
        // Trips are checked in row order, and the first incomplete trip ends the check; the
        // message numbers it from 1, so row index 0 shows as trip 1.
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            DynamicObject trip = model.getEntryRowEntity("tripentry", i);
            List<String> missing = new ArrayList<>();
            for (String field : new String[]{"from", "to", "startdate", "enddate"}) {
                if (trip.get(field) == null) {
                    missing.add(displayName(model, field));
                }
            }
            // A single detail without an expense item is enough to add that label once for the
            // trip.
            if (trip.getDynamicObjectCollection("entryentity").stream().anyMatch(detail -> detail.get("expenseitem") == null)) {
                missing.add(displayName(model, "expenseitem"));
            }
            if (!missing.isEmpty()) {
                return fail(ResManager.loadKDString("行程%1$s：请填写%2$s。", "TripreimburseByStepUtil_4", "fi-er-business",
                        i + 1, String.join("、", missing)));
            }
        }
        return pass();
    }

    private static String displayName(IDataModel model, String field) {
        IDataEntityProperty property = model.getProperty(field);
        // Falls back to the raw field key when the model has no such property or it isn't a
        // DynamicProperty.
        return property instanceof DynamicProperty ? ((DynamicProperty) property).getDisplayName().toString() : field;
    }

    private static Tuple<Boolean, String> pass() {
        return new Tuple<>(Boolean.TRUE, null);
    }

    private static Tuple<Boolean, String> fail(String message) {
        return new Tuple<>(Boolean.FALSE, message);
    }
}
