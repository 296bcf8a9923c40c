package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * 收款金额与汇率换算：收款金额（单据币）= 原币收款金额 × 汇率（直接标价 accquotetype "0"），或 ÷ 汇率（间接标价 "1"）
 */
public class AmountChangeUtil {

    /** Recomputes the row's receive amount from its original amount and the (new) rate. */
    public static void accExchangeRateChange(Object rate, int rowIndex, IDataModel model, IFormView view) {
        BigDecimal exchangeRate = rate == null ? BigDecimal.ZERO : (BigDecimal) rate;
        BigDecimal ori = (BigDecimal) model.getValue("orireceiveamount", rowIndex);
        BigDecimal amount;
        if ("1".equals(model.getValue("accquotetype", rowIndex))) {
            amount = exchangeRate.signum() == 0 ? BigDecimal.ZERO : ori.divide(exchangeRate, 10, RoundingMode.HALF_UP);
        } else {
            amount = ori.multiply(exchangeRate);
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        int precision = currency == null || currency.getInt("amtprecision") == 0 ? 2 : currency.getInt("amtprecision");
        model.setValue("receiveamount", amount.setScale(precision, RoundingMode.HALF_UP), rowIndex);
    }

    /**
     * After rows were removed: rows paid in the bill currency (currencyField) keep no rate
     * difference, their rate is 1 and their amount equals the original amount.
     */
    public static void handleDiiff(IDataModel model, String entry, String amountField, String oriAmountField,
            String rateField, String currencyField) {
        Long billCurrencyId = ErCommonUtils.getPk(model.getValue(currencyField));
        for (int i = 0; i < model.getEntryRowCount(entry); i++) {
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
        DynamicObject payee = model.getEntryRowCount("accountentry") > 0 ? (DynamicObject) model.getValue("payer", 0) : null;
        if ("1".equals(isgetaccountcurrency) && payee != null && payee.getDynamicObject("currency") != null) {
            currencyId = ErCommonUtils.getPk(payee.getDynamicObject("currency"));
        }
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
        for (int i = 1; i < model.getEntryRowCount("accountentry"); i++) {
            others = others.add((BigDecimal) model.getValue("receiveamount", i));
        }
        BigDecimal amount = payAmount.subtract(others).max(BigDecimal.ZERO);
        BigDecimal ori = AmountUtils.getOriAmount(amount, (BigDecimal) model.getValue("accexchangerate", 0),
                (String) model.getValue("accquotetype", 0));
        model.setValue("orireceiveamount", ori.setScale(AmountUtils.getPrecision(model), RoundingMode.HALF_UP), 0);
        model.setValue("receiveamount", amount, 0);
    }
}
