package kd.fi.er.common.invoice.utils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 代扣代缴税额
 */
public class WithholdingTaxUtils {

    /** The header's withholding tax (withholdingtaxamount): the sum of the expense rows' withholdingtax. */
    public static void calHeadWithholdingTax(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty("withholdingtaxamount") != null) {
            model.setValue("withholdingtaxamount", AmountUtils.getEntryAmount(model, "expenseentryentity", "withholdingtax"));
        }
    }
}
