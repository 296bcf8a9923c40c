/*
 * Recomputes amounts on an expense bill form by reading and writing fields of the IDataModel,
 * which is the only state the methods share. Trip amounts are summed from their details and header
 * totals from the trips. Loan rows are cleared from the approved amount, and the cash amount is
 * what approval leaves after clearing. Account rows split the amount to pay, with the first row
 * taking the rest. Order matters where one step reads another's output:
 * updateTripEntryAndHeadAmount sums trips before the header, and refreshPayAmount reads the
 * loanclearamount values that loanClearEntryChange writes.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.model.ChangeField;

/**
 * 收款金额与汇率换算：收款金额（单据币）= 原币收款金额 × 汇率（直接标价 accquotetype "0"），或 ÷ 汇率（间接标价 "1"）
 */
public class AmountChangeUtil {

    /** Recomputes the row's receive amount from its original amount and the (new) rate. */
    public static void accExchangeRateChange(Object rate, int rowIndex, IDataModel model, IFormView view) {
        // A null rate counts as zero, so either quote type then gives an amount of 0.
        BigDecimal exchangeRate = rate == null ? BigDecimal.ZERO : (BigDecimal) rate;
        BigDecimal ori = (BigDecimal) model.getValue("orireceiveamount", rowIndex);
        BigDecimal amount;
        if ("1".equals(model.getValue("accquotetype", rowIndex))) {
            amount = exchangeRate.signum() == 0 ? BigDecimal.ZERO : ori.divide(exchangeRate, 10, RoundingMode.HALF_UP);
        } else {
            // Direct quoting multiplies, e.g. 100 × 7.2 = 720.
            amount = ori.multiply(exchangeRate);
        }
        model.setValue("receiveamount", amount.setScale(AmountUtils.getPrecision(model), RoundingMode.HALF_UP), rowIndex);
    }

    /**
     * After rows were removed: rows paid in the bill currency (currencyField) keep no rate
     * difference, their rate is 1 and their amount equals the original amount.
     */
    public static void handleDiiff(IDataModel model, String entry, String amountField, String oriAmountField,
            String rateField, String currencyField) {
        // The bill currency comes from the header field named by currencyField, while each row's
        // currency is always read from accountcurrency.
        Long billCurrencyId = ErCommonUtils.getPk(model.getValue(currencyField));
        for (int i = 0; i < model.getEntryRowCount(entry); i++) {
            // A null bill currency leaves every row as it was, and rows in other currencies keep
            // their rate and amount.
            if (billCurrencyId != null && billCurrencyId.equals(ErCommonUtils.getPk(model.getValue("accountcurrency", i)))) {
                model.setValue(rateField, BigDecimal.ONE, i);
                model.setValue(amountField, model.getValue(oriAmountField, i), i);
            }
        }
    }

    /**
     * The currency of the first account row when the account currency is taken from the payee
     * (parameter "1"): the payee's currency, else the bill currency; with its rate to the bill
     * currency (1 when none is found) and direct quoting.
     */
    public static Map<String, Object> getCurrencyByParamentForInit(IFormView view, IDataModel model, String isgetaccountcurrency) {
        Long billCurrencyId = ErCommonUtils.getPk(model.getValue("currency"));
        Long currencyId = billCurrencyId;
        // The payee is taken only from the first account row, and there is none when the entry is
        // empty.
        DynamicObject payee = model.getEntryRowCount("accountentry") > 0 ? (DynamicObject) model.getValue("payer", 0) : null;
        // The payee's currency replaces the bill currency only when the parameter is "1" and that
        // currency is set.
        if ("1".equals(isgetaccountcurrency) && payee != null && payee.getDynamicObject("currency") != null) {
            currencyId = ErCommonUtils.getPk(payee.getDynamicObject("currency"));
        }
        // A null rate falls back to 1 below, so the map always holds a rate, and quoting is always
        // direct ("0").
        BigDecimal rate = CommonServiceHelper.getExchangeRateFromSysParams(currencyId, billCurrencyId,
                ErCommonUtils.getPk(model.getValue("company")), model, null, 3);
        Map<String, Object> map = new HashMap<>();
        map.put("currencyId", currencyId);
        map.put("exchangeRate", rate == null ? BigDecimal.ONE : rate);
        map.put("quoteType", "0");
        return map;
    }

    /**
     * 单据币别（currency）折算为目标币别的汇率（公司汇率表，同币别为 1，没有汇率时为 null），直接标价 quoteType "0"
     */
    public static Map<String, Object> getCurrentEntryExchangeRate(Long targetCurrencyId, IDataModel model) {
        Map<String, Object> map = new HashMap<>();
        // Unlike getCurrencyByParamentForInit, a missing rate is stored as null here, not as 1.
        map.put("exchangeRate", CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(model.getValue("currency")),
                targetCurrencyId, ErCommonUtils.getPk(model.getValue("company")), model, null, 3));
        map.put("quoteType", "0");
        return map;
    }

    /**
     * The first account row receives what the other rows leave of the amount to pay (not below
     * zero): receiveamount in the bill currency, orireceiveamount in its account currency by the
     * row's rate and quote type.
     */
    public static void setReciveAmount(IFormView view, IDataModel model, BigDecimal payAmount, String loanType) {
        BigDecimal others = BigDecimal.ZERO;
        // The sum starts at row 1, so the first row's own receive amount is left out of the
        // others.
        for (int i = 1; i < model.getEntryRowCount("accountentry"); i++) {
            others = others.add((BigDecimal) model.getValue("receiveamount", i));
        }
        // For example, a pay amount of 1000 with other rows of 300 and 200 leaves 500; if the
        // other rows total 1200, the result is 0.
        BigDecimal amount = payAmount.subtract(others).max(BigDecimal.ZERO);
        // This inverts the row's quote: direct quoting divides at 10 places, indirect multiplies,
        // and a missing or zero rate counts as 1. For example, 500 at a direct rate of 7 gives
        // 71.4285714286.
        BigDecimal ori = AmountUtils.getOriAmount(amount, (BigDecimal) model.getValue("accexchangerate", 0),
                (String) model.getValue("accquotetype", 0));
        // The original amount is rounded to the bill currency's precision, e.g. 71.43.
        model.setValue("orireceiveamount", ori.setScale(AmountUtils.getPrecision(model), RoundingMode.HALF_UP), 0);
        model.setValue("receiveamount", amount, 0);
    }

    /** 表头报销金额 amount、核定金额 approveamount：各行程 tripamount、tripappamount 之和。 */
    public static void updateTitleAmountTotal(IDataModel model) {
        model.setValue("amount", AmountUtils.getEntryAmount(model, "tripentry", "tripamount"));
        model.setValue("approveamount", AmountUtils.getEntryAmount(model, "tripentry", "tripappamount"));
    }

    /**
     * 重新填充冲借款行的本次核销金额。借款校验类型 loanChecktype："0" 不冲借款，各行为 0；其它按行序以单据核定金额
     * approveamount 依次核销，每行不超过其借款余额 loanaccbalanceamount，原币核销金额按借款汇率折回。
     */
    public static void loanClearEntryChange(IFormView view, IDataModel model, String loanChecktype) {
        // Loan check type "0" starts with nothing to clear, so every row gets 0. Otherwise the
        // header approveamount is spent row by row.
        BigDecimal remaining = "0".equals(loanChecktype) ? BigDecimal.ZERO : (BigDecimal) model.getValue("approveamount");
        for (int i = 0; i < model.getEntryRowCount("clearloanentry"); i++) {
            BigDecimal balance = (BigDecimal) model.getValue("loanaccbalanceamount", i);
            // For example, an approveamount of 1000 with balances of 600 and 800 clears 600, then
            // 400, and later rows get 0. The max keeps a negative balance from giving a negative
            // amount.
            BigDecimal amount = remaining.min(balance).max(BigDecimal.ZERO);
            remaining = remaining.subtract(amount);
            BigDecimal rate = (BigDecimal) model.getValue("loanexchangerate", i);
            // The cleared amount is divided by the loan rate at 2 places, e.g. 400 / 6.5 = 61.54.
            // A missing or zero rate makes the original amount equal the cleared amount.
            BigDecimal ori = rate == null || rate.signum() == 0 ? amount : amount.divide(rate, 2, RoundingMode.HALF_UP);
            model.setValue("loanclearoriamount", ori, i);
            model.setValue("loanclearamount", amount, i);
        }
        // The grid is refreshed after the values are written, so the user sees them.
        view.updateView("clearloanentry");
    }

    /** 付现金额 encashamount：核定金额减去冲借款金额（借款校验类型 "0" 不冲借款），不小于 0。 */
    public static void refreshPayAmount(IFormView view, IDataModel model, String loanChecktype) {
        // The loanclearamount values are summed as they stand, so loanClearEntryChange must run
        // first for them to be current.
        BigDecimal cleared = "0".equals(loanChecktype) ? BigDecimal.ZERO : AmountUtils.getEntryAmount(model, "clearloanentry", "loanclearamount");
        BigDecimal approve = (BigDecimal) model.getValue("approveamount");
        // For example, an approveamount of 1000 with 1200 cleared gives 0, not -200.
        model.setValue("encashamount", approve.subtract(cleared).max(BigDecimal.ZERO));
    }

    /**
     * 明细税额：价税合计中（原币报销金额减机场建设费）按税率（百分比）算出的税额，加上另计的税额 taxamounttwo；
     * syncApproveTax 时审批税额 approvetax 同按税率算出的税额。
     */
    public static void updateTaxAmount(IFormView view, int rowIndex, int parentIndex, boolean syncApproveTax) {
        IDataModel model = view.getModel();
        BigDecimal rate = (BigDecimal) model.getValue("taxrate", rowIndex, parentIndex);
        BigDecimal base = ((BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex))
                .subtract((BigDecimal) model.getValue("airportconstructionfee", rowIndex, parentIndex));
        // Tax is taken out of a tax-inclusive amount as base × rate / (100 + rate). For example,
        // 1090 less a fee of 0 at rate 9 gives 1090 × 9 / 109 = 90.00.
        BigDecimal rateTax = base.multiply(rate).divide(BigDecimal.valueOf(100).add(rate), 2, RoundingMode.HALF_UP);
        // The separately entered taxamounttwo is added to taxamount only; approvetax gets just the
        // rate-based tax.
        model.setValue("taxamount", rateTax.add((BigDecimal) model.getValue("taxamounttwo", rowIndex, parentIndex)), rowIndex, parentIndex);
        if (syncApproveTax) {
            model.setValue("approvetax", rateTax, rowIndex, parentIndex);
        }
    }

    /** 本位币单价 curprice：单价按明细汇率与标价方式折算，按表头币别精度。 */
    public static void setCurPrice(IDataModel model, IFormView view, BigDecimal price, int rowIndex, int parentIndex, String currencyField) {
        Long rowCurrencyId = ErCommonUtils.getPk(model.getValue(currencyField, rowIndex, parentIndex));
        // A row in the header currency converts at 1, and any other row uses its own exchangerate.
        BigDecimal rate = rowCurrencyId != null && rowCurrencyId.equals(ErCommonUtils.getPk(model.getValue("currency")))
                ? BigDecimal.ONE : (BigDecimal) model.getValue("exchangerate", rowIndex, parentIndex);
        // For example, a price of 50 at a direct rate of 7 gives 350.00 at the header currency's
        // precision.
        model.setValue("curprice", AmountUtils.getCurrencyAmount(price, rate, AmountUtils.getCurrencyPrecision(model, "currency"),
                (String) model.getValue("detailquotetype", rowIndex, parentIndex)), rowIndex, parentIndex);
    }

    /**
     * 审批税额变化（APPROVE_TAX）：核定的原币金额 field 为原币报销金额中的税额（taxamount）换成审批税额
     * （approvetax + approvetaxtwo）后的金额，按明细币别（currencyField）精度。
     */
    public static void updatePrice(IDataModel model, IFormView view, String entryName, String fieldName, int rowIndex, int parentIndex,
            String currencyField, ChangeField changeField) {
        // Changes to any other field leave the approved amount untouched.
        if (changeField != ChangeField.APPROVE_TAX) {
            return;
        }
        // Rounding follows the row currency's precision (2 when it has none), not the bill
        // currency's.
        int precision = AmountUtils.getPrecision((DynamicObject) model.getValue(currencyField, rowIndex, parentIndex));
        // For example, 1090 − 90 + 60 + 0 = 1060 when the approved tax is 60 out of 90.
        BigDecimal approved = ((BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex))
                .subtract((BigDecimal) model.getValue("taxamount", rowIndex, parentIndex))
                .add((BigDecimal) model.getValue("approvetax", rowIndex, parentIndex))
                .add((BigDecimal) model.getValue("approvetaxtwo", rowIndex, parentIndex));
        model.setValue(fieldName, approved.setScale(precision, RoundingMode.HALF_UP), rowIndex, parentIndex);
        view.updateView(entryName);
    }

    /** 审批税额变化（APPROVE_TAX）：进项转出额 iteminoutamount 为未被审批的税额，不小于 0。 */
    public static void updateInOutAmount(IDataModel model, int rowIndex, int parentIndex, ChangeField changeField) {
        if (changeField != ChangeField.APPROVE_TAX) {
            return;
        }
        // For example, 90 − 60 − 0 = 30 goes out. When the approved tax exceeds the tax, the max
        // below gives 0.
        BigDecimal out = ((BigDecimal) model.getValue("taxamount", rowIndex, parentIndex))
                .subtract((BigDecimal) model.getValue("approvetax", rowIndex, parentIndex))
                .subtract((BigDecimal) model.getValue("approvetaxtwo", rowIndex, parentIndex));
        model.setValue("iteminoutamount", out.max(BigDecimal.ZERO), rowIndex, parentIndex);
    }

    /** 当前行程费用明细的标题 lbl_entryamount：明细条数与本位币报销金额合计。 */
    public static void updateTripEntryTitleAmountLabel(IFormView view, IDataModel model) {
        Label label = view.getControl("lbl_entryamount");
        DynamicObjectCollection details = model.getEntryEntity("entryentity");
        // A form without the label or the entry is left unchanged.
        if (label == null || details == null) {
            return;
        }
        // The text is the row count, a slash and the formatted sum. For example, 3 rows summing
        // 1234.5 in a currency of precision 2 give "3 / " followed by the currency sign and
        // 1,234.50.
        label.setText(details.size() + " / " + AmountFormatsUtil.formatMoneyByUser(CommonServiceHelper.getCurrentUserID(),
                (DynamicObject) model.getValue("currency"), AmountUtils.getEntryAmount(details, "entryamount")));
    }

    /** 行程金额与表头金额：行程的 tripamount、tripappamount 为其明细之和，表头 amount、approveamount 为各行程之和。 */
    public static void updateTripEntryAndHeadAmount(IFormView view, IDataModel model, int tripIndex) {
        // The trip's totals must be written first, because the header totals sum tripamount and
        // tripappamount.
        updateTripEntryAmount(model, tripIndex);
        updateTitleAmountTotal(model);
    }

    /** 行程金额：行程的 tripamount、tripappamount 为其明细 entryamount、entryappamount 之和；没有该行程时不变。 */
    public static void updateTripEntryAmount(IDataModel model, int tripIndex) {
        DynamicObject trip = model.getEntryRowEntity("tripentry", tripIndex);
        // A missing trip row changes nothing here, but the header totals are still recomputed by
        // the caller.
        if (trip != null) {
            DynamicObjectCollection details = trip.getDynamicObjectCollection("entryentity");
            model.setValue("tripamount", AmountUtils.getEntryAmount(details, "entryamount"), tripIndex);
            model.setValue("tripappamount", AmountUtils.getEntryAmount(details, "entryappamount"), tripIndex);
        }
    }

    /**
     * 付现金额变化：收款行分得付现金额（首行得其余各行之外的部分），各行未付金额为收款金额减已付金额。
     */
    public static void refreshReceiveAmount(IFormView view, IDataModel model, BigDecimal payAmount, String loanType) {
        // With no account rows, neither the receive amounts nor the unpaid amounts are touched.
        if (model.getEntryRowCount("accountentry") == 0) {
            return;
        }
        // A null pay amount counts as 0, so the first row receives 0.
        setReciveAmount(view, model, payAmount == null ? BigDecimal.ZERO : payAmount, loanType);
        // The unpaid amount is not clamped, so a row paid beyond its receive amount shows a
        // negative value.
        for (int i = 0; i < model.getEntryRowCount("accountentry"); i++) {
            model.setValue("accnotpayamount", ((BigDecimal) model.getValue("receiveamount", i))
                    .subtract((BigDecimal) model.getValue("accpayedamount", i)), i);
        }
    }

    /** 金额标签：表头金额字段按单据币别、用户的金额格式显示。 */
    public static void showPayAmountLable(IDataModel model, Control label, String fieldName) {
        // Controls that are not a Label are ignored.
        if (label instanceof Label) {
            ((Label) label).setText(AmountFormatsUtil.formatMoneyByUser(CommonServiceHelper.getCurrentUserID(),
                    (DynamicObject) model.getValue("currency"), (BigDecimal) model.getValue(fieldName)));
        }
    }
}
