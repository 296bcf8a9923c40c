package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 报销单金额
 */
public class ReimburseUtils {

    /** What the bill writes off against its payment: the loans written off, in the bill currency. */
    public static BigDecimal sumOffsetAmount(IDataModel model, IFormView view) {
        return AmountUtils.sumEntryAmount(model, "writeoffmoney", "curraccloanamount");
    }
}
