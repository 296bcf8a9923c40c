package kd.fi.er.business.invoicecloud.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 计费池（账单池）单据
 */
public class BillingPoolUtils {

    /** Opens the billing pool bill er_billingpool of that id. */
    public static void viewBillingPoolBill(IFormView view, Long billingPoolId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_billingpool");
        parameter.setPkId(billingPoolId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
