/*
 * Behaves like the parent import plugin, but uses importnotsmartreim as both its click key and its
 * close-callback key, and returns false from isNeedTriggerSmartReimburseAfterImport so no
 * smart-reimbursement client callback is requested.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ImportInvoiceForNewTripPCWithoutSmartReim extends ImportInvoiceForNewTripPCWithoutExpenseItem {

    private static final Log log = LogFactory.getLog(ImportInvoiceForNewTripPCWithoutSmartReim.class);

    protected String getClickKey() {
        return "importnotsmartreim";
    }

    protected String getCloseCallBackKey() {
        return "importnotsmartreim";
    }

    @Override
    protected boolean isNeedTriggerSmartReimburseAfterImport() {
        return false;
    }

}
