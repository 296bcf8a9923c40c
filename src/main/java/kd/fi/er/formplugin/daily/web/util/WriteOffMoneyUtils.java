package kd.fi.er.formplugin.daily.web.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 报销单冲销借款、关联申请与收款金额
 */
public class WriteOffMoneyUtils {

    /** The loan rows in the order they are written off: the oldest loan (loanbizdate) first. */
    public static void sortWriteOffEntry(IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("writeoffmoney");
        if (rows == null) {
            return;
        }
        rows.sort(Comparator.comparing((DynamicObject row) -> row.getDate("loanbizdate"),
                Comparator.nullsLast(Comparator.naturalOrder())));
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /**
     * The bill's approved amount (bill currency) is written off against the loan rows in order,
     * each up to its balance (balanceamount, loan currency): accloanamount in the loan currency and
     * curraccloanamount in the bill currency, by the row's rate and quote type. The related apply
     * bills are written off the same way against their balances (applybalanceamount:
     * reimbursedamount, reimbursedcurramount). With original-currency write-off (ORGI_WO) only the
     * original amounts are written here; the bill-currency amounts are derived from them.
     */
    public static void writeOffMoney(IDataModel model, String writeOffType, IFormView view) {
        boolean writeCurr = !WriteOffTypeEnum.ORGI_WO.getValue().equalsIgnoreCase(writeOffType);
        BigDecimal total = getBillAmount(model);
        writeOff(model, new String[]{"writeoffmoney", "balanceamount", "accloanamount", "curraccloanamount",
            "loanexchangerate", "writeoffquotetype"}, total, writeCurr);
        writeOff(model, new String[]{"writeoffapply", "applybalanceamount", "reimbursedamount", "reimbursedcurramount",
            "applyexchangerate", "writeoffapplyquotetype"}, total, writeCurr);
    }

    /** keys: entry, balance, original amount, bill-currency amount, rate, quote type. */
    private static void writeOff(IDataModel model, String[] keys, BigDecimal total, boolean writeCurr) {
        if (model.getProperty(keys[0]) == null) {
            return;
        }
        int precision = AmountUtils.getPrecision(model);
        BigDecimal remaining = total;
        for (int i = 0; i < model.getEntryRowCount(keys[0]); i++) {
            BigDecimal balance = (BigDecimal) model.getValue(keys[1], i);
            BigDecimal rate = (BigDecimal) model.getValue(keys[4], i);
            String quoteType = (String) model.getValue(keys[5], i);
            BigDecimal balanceCurr = AmountUtils.getCurrAmount(balance, rate, quoteType).setScale(precision, RoundingMode.HALF_UP);
            BigDecimal curr = remaining.min(balanceCurr).max(BigDecimal.ZERO);
            BigDecimal ori = curr.compareTo(balanceCurr) == 0 ? balance
                    : AmountUtils.getOriAmount(curr, rate, quoteType).setScale(precision, RoundingMode.HALF_UP);
            model.setValue(keys[2], ori, i);
            if (writeCurr) {
                model.setValue(keys[3], curr, i);
            }
            remaining = remaining.subtract(curr);
        }
    }

    /**
     * What is left to pay (the approved amount less the bill's write-offs, totaloffsetamount, not
     * below zero) goes to payamount and to the account rows.
     */
    public static void refreshReceiveAmount(IDataModel model, String writeOffType, IFormView view) {
        BigDecimal offset = model.getProperty("totaloffsetamount") == null ? BigDecimal.ZERO
                : (BigDecimal) model.getValue("totaloffsetamount");
        BigDecimal payAmount = getBillAmount(model).subtract(offset).max(BigDecimal.ZERO);
        if (model.getProperty("payamount") != null) {
            model.setValue("payamount", payAmount);
        }
        if (model.getEntryRowCount("accountentry") > 0) {
            AmountChangeUtil.setReciveAmount(view, model, payAmount, writeOffType);
        }
    }

    /** The approved amount of the expense rows in the bill currency. */
    static BigDecimal getBillAmount(IDataModel model) {
        return AmountUtils.getEntryAmount(model, "expenseentryentity", "expeapprovecurramount");
    }
}
