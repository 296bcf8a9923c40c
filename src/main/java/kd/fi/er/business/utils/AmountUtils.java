package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 金额折算
 */
public class AmountUtils {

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

    /** The sum of an amount field over the rows of an entry (0 when it has no rows). */
    public static BigDecimal getEntryAmount(IDataModel model, String entryName, String fieldName) {
        DynamicObjectCollection rows = model.getEntryEntity(entryName);
        return rows == null ? BigDecimal.ZERO : getEntryAmount(rows, fieldName);
    }

    /** The sum of an amount field over the rows. */
    public static BigDecimal getEntryAmount(DynamicObjectCollection rows, String fieldName) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal(fieldName));
        }
        return total;
    }

    /**
     * An amount converted at a rate: times the rate with direct quoting, divided by it with
     * indirect quoting (quote type "1"), rounded half up to the precision; no rate converts at 1.
     */
    public static BigDecimal getCurrencyAmount(BigDecimal amount, BigDecimal rate, int precision, String quoteType) {
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
        BigDecimal r = rate == null || rate.signum() == 0 ? BigDecimal.ONE : rate;
        BigDecimal converted = "1".equals(quoteType) ? value.divide(r, 10, RoundingMode.HALF_UP) : value.multiply(r);
        return converted.setScale(precision, RoundingMode.HALF_UP);
    }

    /** The amount precision of the currency in a header field (2 when it has none). */
    public static int getCurrencyPrecision(IDataModel model, String currencyField) {
        DynamicObject currency = (DynamicObject) model.getValue(currencyField);
        return currency == null || currency.getInt("amtprecision") == 0 ? 2 : currency.getInt("amtprecision");
    }
}
