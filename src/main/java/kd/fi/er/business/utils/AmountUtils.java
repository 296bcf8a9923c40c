package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 金额计算、换算：本位币金额 = 原币金额 × 汇率（直接标价 "0"），或 ÷ 汇率（间接标价 "1"）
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
     * 本位币金额：直接汇率（quoteType 非 "1"）为原币 × 汇率，间接汇率（"1"）为原币 ÷ 汇率，按精度四舍五入；间接汇率为 0 时为 0
     */
    public static BigDecimal getCurrencyAmount(BigDecimal amount, BigDecimal rate, int precision, String quoteType) {
        BigDecimal value;
        if ("1".equals(quoteType)) {
            value = rate.signum() == 0 ? BigDecimal.ZERO : amount.divide(rate, precision, RoundingMode.HALF_UP);
        } else {
            value = amount.multiply(rate);
        }
        return value.setScale(precision, RoundingMode.HALF_UP);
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

    /** 分录某金额字段的合计：the sum of a decimal field over the rows of an entry; zero when the bill has no such entry. */
    public static BigDecimal getEntryAmount(IDataModel model, String entry, String field) {
        if (model.getProperty(entry) == null) {
            return BigDecimal.ZERO;
        }
        return getEntryAmount(model.getEntryEntity(entry), field);
    }

    /** The amount precision of the bill currency (2 when it has none). */
    public static int getPrecision(IDataModel model) {
        return getPrecision((DynamicObject) model.getValue("currency"));
    }

    /** The amount precision of a currency (2 when the currency or its precision is missing). */
    public static int getPrecision(DynamicObject currency) {
        return currency == null || currency.getInt("amtprecision") == 0 ? 2 : currency.getInt("amtprecision");
    }

    /** The sum of an amount field over the rows. */
    public static BigDecimal getEntryAmount(DynamicObjectCollection rows, String fieldName) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal(fieldName));
        }
        return total;
    }

    /** The amount precision of the currency in a header field (2 when it has none). */
    public static int getCurrencyPrecision(IDataModel model, String currencyField) {
        return getPrecision((DynamicObject) model.getValue(currencyField));
    }

    /** 分录下子分录某金额字段的合计（如所有行程明细的本位币报销金额）。 */
    public static BigDecimal getEntryAmount(IDataModel model, String entry, String subEntry, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : model.getEntryEntity(entry)) {
            sum = sum.add(getEntryAmount(row.getDynamicObjectCollection(subEntry), field));
        }
        return sum;
    }
}
