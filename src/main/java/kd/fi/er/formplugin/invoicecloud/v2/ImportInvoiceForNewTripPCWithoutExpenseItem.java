/*
 * Runs the inherited post-import update of the model, then asks the client to call back with
 * triggerSmartReimburseAfterImport; subclasses can turn that request off by overriding
 * isNeedTriggerSmartReimburseAfterImport.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

public class ImportInvoiceForNewTripPCWithoutExpenseItem extends AbstractImportInvoiceNonautoPCPlugin {

    private static final Log log = LogFactory.getLog(ImportInvoiceForNewTripPCWithoutExpenseItem.class);

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        super.loadAfterProcessUpdateData(context);

        // ImportInvoiceForNewTripReimPCAiPlugin.clientCallBack listens for this callback name and
        // may then start quick reimbursement.
        if(isNeedTriggerSmartReimburseAfterImport()){
            getView().addClientCallBack("triggerSmartReimburseAfterImport");
        }
    }

    protected boolean isNeedTriggerSmartReimburseAfterImport() {
        return true;
    }

}
