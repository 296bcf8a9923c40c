/*
 * Default methods for the clear-loan entry and linked applications. getLoanCheckType resolves the
 * check type from the bill, the company parameter and a final default, and the other methods rely
 * on it. Amount changes on a loan row flow from the original to the local amount and then into
 * checkloanamount and the pay amount. Other methods drop loan rows or linked applications when the
 * applier, company or org no longer fits, warn on deletion, and show the applier's unpaid balance.
 */
package kd.fi.er.business.bizinterface.common.writeoffmoney;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.LoanBalanceServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 冲借款（clearloanentry）：借款校验类型与本次核销金额。
 */
public interface IClearLoanService {

    /** 单据的借款校验类型（loanchecktype）：未填时取公司参数，参数也未设置时为 "1"。 */
    default String getLoanCheckType(IDataModel model) {
        Object type = model.getValue("loanchecktype");
        // A blank string counts as unset, the same as null.
        if (type == null || type.toString().isEmpty()) {
            type = ErCommonUtils.getLoanCheckType(ErCommonUtils.getPk(model.getValue("company")));
        }
        // "1" is the last fallback when neither the bill nor the company parameter gives a type.
        return type == null || type.toString().isEmpty() ? "1" : type.toString();
    }

    /** 单据未填借款校验类型时按公司参数填上。 */
    default void setLoanCheckType(IFormView view) {
        IDataModel model = view.getModel();
        Object type = model.getValue("loanchecktype");
        if (type == null || type.toString().isEmpty()) {
            // The bill's own value is never overwritten; only a blank one is filled.
            model.setValue("loanchecktype", getLoanCheckType(model));
        }
    }

    /**
     * 本次核销金额变化：原币金额按借款汇率折算本位币金额（loanclearamount）；表头借款核销合计 checkloanamount 为各行核销金额之和，
     * 再刷新付款金额。
     */
    default void loanClearAamountChange(IFormView view, String fieldName, BigDecimal oldValue, BigDecimal newValue, int rowIndex) {
        IDataModel model = view.getModel();
        if ("loanclearoriamount".equals(fieldName)) {
            BigDecimal rate = (BigDecimal) model.getValue("loanexchangerate", rowIndex);
            BigDecimal ori = newValue == null ? BigDecimal.ZERO : newValue;
            // Example: an original amount of 100 at rate 6.5 gives 650.00 at precision 2, rounded
            // HALF_UP. A null or zero rate counts as 1, and a null new value counts as 0. The rate
            // only multiplies; no quote type applies.
            model.setValue("loanclearamount", ori.multiply(rate == null || rate.signum() == 0 ? BigDecimal.ONE : rate)
                    .setScale(AmountUtils.getCurrencyPrecision(model, "currency"), RoundingMode.HALF_UP), rowIndex);
            // The local amount path stops here. Any other field name, such as loanclearamount,
            // recomputes the header total and pay amount, and oldValue and newValue are not used
            // on that path.
            return;
        }
        model.setValue("checkloanamount", AmountUtils.getEntryAmount(model, "clearloanentry", "loanclearamount"));
        AmountChangeUtil.refreshPayAmount(view, model, getLoanCheckType(model));
    }

    /**
     * 冲借款行按借款引用范围（公司参数 loandrawrange，未设置为 "0" 申请人的借款）选出：范围在 types 之中时，
     * 所依据的申请人、费用承担公司或组织已变，冲借款行全部删除。
     */
    default void deleteLoanEntryByParam(IFormView view, List<String> types) {
        IDataModel model = view.getModel();
        String range = SystemParamterUtil.getLoanDrawRange(ErCommonUtils.getPk(model.getValue("company")));
        // An unset range counts as "0". Example: types ["0"] with no parameter set deletes the
        // rows, while types ["1"] with range "0" keeps them. An empty entry returns early.
        if (!types.contains(range == null || range.isEmpty() ? "0" : range) || model.getEntryRowCount("clearloanentry") == 0) {
            return;
        }
        // All loan rows are removed, not only those that no longer fit.
        model.deleteEntryData("clearloanentry");
    }

    /** 申请人变化：关联的申请单（writeoffapply）不是新申请人的，其关联行删除。 */
    default void deleteWriteOffApply(IDataModel model, Long applierId) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < model.getEntryRowCount("writeoffapply"); i++) {
            String billType = (String) model.getValue("sourceapplybilltype", i);
            Long billId = ErCommonUtils.getPk(model.getValue("sourceapplybillid", i));
            // The source bill is queried only when both its type and id are present, and only its
            // applier is read.
            DynamicObject source = billType == null || billType.isEmpty() || billId == null ? null
                    : QueryServiceHelper.queryOne(billType, "applier", new QFilter[]{new QFilter("id", "=", billId)});
            // Rows whose source bill cannot be found are kept. A null applierId removes every row
            // whose source was found.
            if (source != null && !ErCommonUtils.getPk(source.get("applier")).equals(applierId)) {
                rows.add(i);
            }
        }
        // Rows are collected first and deleted in one call, so indices stay valid during the scan.
        if (!rows.isEmpty()) {
            model.deleteEntryRows("writeoffapply", rows.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /** 删除冲借款行前：借款校验类型为 "2"（必须冲借款）时提示提交前要冲销申请人的借款。 */
    default void checkDeleteLoanEntry(IFormView view) {
        // This only shows a notification and does not stop the deletion.
        if ("2".equals(getLoanCheckType(view.getModel()))) {
            view.showTipNotification(ResManager.loadKDString("单据须冲借款，提交前请重新选择要冲销的借款。", "IClearLoanService_0", "fi-er-business"));
        }
    }

    /** 未还款金额标签：申请人在单据币别下未还的借款（审核通过的借款单余额），按用户的金额格式。 */
    default void setUnpaidAmount(IFormView view, String labelKey) {
        IDataModel model = view.getModel();
        Label label = view.getControl(labelKey);
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        Long applierId = ErCommonUtils.getPk(model.getValue("applier"));
        // With no label, currency or applier, the label keeps its current text.
        if (label == null || currency == null || applierId == null) {
            return;
        }
        // The balance is for the applier in the bill currency and is formatted with the applier's
        // money format.
        BigDecimal balance = LoanBalanceServiceHelper.getPersonalLoanBalance(applierId, ErCommonUtils.getPk(currency));
        label.setText(AmountFormatsUtil.formatMoneyByUser(applierId, currency, balance));
    }
}
