package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 金额换算：本位币金额 = 原币金额 × 汇率（直接标价 "0"），或 ÷ 汇率（间接标价 "1"）
 */
public class AmountUtils {

    /** The amount in the bill currency; a missing or zero rate counts as 1. */
    public static BigDecimal getCurrAmount(BigDecimal amount, BigDecimal rate, String quoteType) {
        BigDecimal r = rate == null || rate.signum() == 0 ? BigDecimal.ONE : rate;
        return "1".equals(quoteType) ? amount.divide(r, 10, RoundingMode.HALF_UP) : amount.multiply(r);
    }

    /** The original amount of a bill-currency amount (the inverse of getCurrAmount). */
    public static BigDecimal getOriAmount(BigDecimal currAmount, BigDecimal rate, String quoteType) {
        BigDecimal r = rate == null || rate.signum() == 0 ? BigDecimal.ONE : rate;
        return "1".equals(quoteType) ? currAmount.multiply(r) : currAmount.divide(r, 10, RoundingMode.HALF_UP);
    }

    /** Writes the row's bill-currency amount from the amount and the row's rate and quote type, at the bill currency's precision. */
    public static void refreshCurrAmount(IDataModel model, BigDecimal amount, String currField, String rateField,
            String quoteField, int rowIndex) {
        BigDecimal curr = getCurrAmount(amount == null ? BigDecimal.ZERO : amount, (BigDecimal) model.getValue(rateField, rowIndex),
                (String) model.getValue(quoteField, rowIndex));
        model.setValue(currField, curr.setScale(getPrecision(model), RoundingMode.HALF_UP), rowIndex);
    }

    /**
     * Writes an amount of an entry row, converted into the bill currency, into targetField: times
     * the row's rate with direct quoting (quote type "0"), divided by it with indirect quoting
     * ("1"), rounded to the bill currency's precision (2 when it has none). A row in the bill
     * currency converts at 1; a row without a rate converts to 0.
     */
    public static void refreshCurrAmount(IDataModel model, BigDecimal amount, String targetField, String rateField,
            String currencyField, String quoteTypeField, int rowIndex) {
        Long rowCurrencyId = ErCommonUtils.getPk(model.getValue(currencyField, rowIndex));
        BigDecimal rate = rowCurrencyId != null && rowCurrencyId.equals(ErCommonUtils.getPk(model.getValue("currency")))
                ? BigDecimal.ONE : (BigDecimal) model.getValue(rateField, rowIndex);
        BigDecimal converted = rate == null || rate.signum() == 0 ? BigDecimal.ZERO
                : getCurrAmount(amount == null ? BigDecimal.ZERO : amount, rate, (String) model.getValue(quoteTypeField, rowIndex));
        model.setValue(targetField, converted.setScale(getPrecision(model), RoundingMode.HALF_UP), rowIndex);
    }

    /** The sum of a decimal field over the rows of an entry; zero when the bill has no such entry. */
    public static BigDecimal sumEntryAmount(IDataModel model, String entry, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        if (model.getProperty(entry) == null) {
            return sum;
        }
        for (DynamicObject row : model.getEntryEntity(entry)) {
            sum = sum.add(row.getBigDecimal(field));
        }
        return sum;
    }

    /** The amount precision of the bill currency (2 when it has none). */
    public static int getPrecision(IDataModel model) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        return currency == null || currency.getInt("amtprecision") == 0 ? 2 : currency.getInt("amtprecision");
    }
}
