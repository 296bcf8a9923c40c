package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 金额计算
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
}
