package kd.fi.er.business.utils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 发票公共方法
 */
public class InvoiceUtils {

    /** The bill's automatic invoice matching (automapinvoice) follows the org's parameter "automapinvoice" ("1" on). */
    public static void changeAutoInvoice(IDataModel model, IFormView view, Long orgId) {
        if (model.getProperty("automapinvoice") != null) {
            model.setValue("automapinvoice", "1".equals(String.valueOf(ErCommonUtils.getEMParameter(orgId, "automapinvoice"))));
        }
    }

    /** The matching switch can be changed only while the bill holds no invoices. */
    public static void updateAutomapinvoiceEnable(IFormView view, String key) {
        IDataModel model = view.getModel();
        boolean noInvoice = model.getProperty("invoiceentry") == null || model.getEntryRowCount("invoiceentry") == 0;
        view.setEnable(noInvoice, key);
    }
}
