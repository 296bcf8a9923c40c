package kd.fi.er.formplugin.daily.web.util;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 借款、预付单收款金额
 */
public class TempEncashAmountUtils {

    /** The account rows receive the approved amount of the expense rows (bill currency). */
    public static void loan_refreshReceiveAmount(IDataModel model) {
        if (model.getEntryRowCount("accountentry") > 0) {
            AmountChangeUtil.setReciveAmount(null, model, WriteOffMoneyUtils.getBillAmount(model), null);
        }
    }

    /** The amount the bill pays out (encashamount): the sum of its account rows. */
    public static void loan_getEncashedAmount(IDataModel model) {
        if (model.getProperty("encashamount") != null) {
            model.setValue("encashamount", AmountUtils.getEntryAmount(model, "accountentry", "receiveamount"));
        }
    }
}
