package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额显示格式
 */
public class AmountFormatsUtil {

    /**
     * The amount as the user reads it: the currency's sign, thousands grouped, rounded half up to
     * the currency's amount precision (2 when the currency or its precision is missing).
     */
    public static String formatMoneyByUser(long userId, DynamicObject currency, BigDecimal amount) {
        int precision = AmountUtils.getPrecision(currency);
        String sign = currency == null || currency.getString("sign") == null ? "" : currency.getString("sign");
        DecimalFormat format = new DecimalFormat("#,##0");
        format.setMinimumFractionDigits(precision);
        format.setMaximumFractionDigits(precision);
        return sign + format.format(amount.setScale(precision, RoundingMode.HALF_UP));
    }
}
