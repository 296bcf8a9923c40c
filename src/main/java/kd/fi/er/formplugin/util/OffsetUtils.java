package kd.fi.er.formplugin.util;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 冲销金额汇总
 */
public class OffsetUtils {

    /** The header's loan write-off total (loanoffsetamount): the bill-currency write-offs of the loan rows. */
    public static void setHeadSumOffsetAmount(IDataModel model) {
        if (model.getProperty("loanoffsetamount") != null) {
            model.setValue("loanoffsetamount", AmountUtils.getEntryAmount(model, "writeoffmoney", "curraccloanamount"));
        }
    }
}
