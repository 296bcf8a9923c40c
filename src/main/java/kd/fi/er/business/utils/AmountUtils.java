package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 金额计算、折算
 */
public class AmountUtils {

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

    /** 分录某金额字段的合计 */
    public static BigDecimal getEntryAmount(IDataModel model, String entry, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : model.getEntryEntity(entry)) {
            sum = sum.add(row.getBigDecimal(field));
        }
        return sum;
    }

    /**
     * Writes an amount of an entry row, converted into the bill currency, into targetField: times
     * the row's rate with direct quoting (quote type "0"), divided by it with indirect quoting
     * ("1"), rounded to the bill currency's precision (2 when it has none). A row in the bill
     * currency converts at 1; a row without a rate converts to 0.
     */
    public static void refreshCurrAmount(IDataModel model, BigDecimal amount, String targetField, String rateField,
            String currencyField, String quoteTypeField, int rowIndex) {
        DynamicObject billCurrency = (DynamicObject) model.getValue("currency");
        Long rowCurrencyId = ErCommonUtils.getPk(model.getValue(currencyField, rowIndex));
        BigDecimal rate = rowCurrencyId != null && rowCurrencyId.equals(ErCommonUtils.getPk(billCurrency))
                ? BigDecimal.ONE : (BigDecimal) model.getValue(rateField, rowIndex);
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
        BigDecimal converted;
        if (rate == null || rate.signum() == 0) {
            converted = BigDecimal.ZERO;
        } else if ("1".equals(model.getValue(quoteTypeField, rowIndex))) {
            converted = value.divide(rate, 10, RoundingMode.HALF_UP);
        } else {
            converted = value.multiply(rate);
        }
        int precision = billCurrency == null || billCurrency.getInt("amtprecision") == 0 ? 2 : billCurrency.getInt("amtprecision");
        model.setValue(targetField, converted.setScale(precision, RoundingMode.HALF_UP), rowIndex);
    }
}
