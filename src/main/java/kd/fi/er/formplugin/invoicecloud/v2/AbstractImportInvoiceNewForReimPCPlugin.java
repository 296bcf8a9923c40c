/*
 * Lets a PC invoice import carry a confirmed smart trip. The context is built from the invoices,
 * the trip is attached to it, and then the shared import process runs.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.List;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * PC 端新差旅报销导入发票基类：导入时可带上用户确认过的智能行程
 */
public abstract class AbstractImportInvoiceNewForReimPCPlugin extends AbstractImportInvoiceForReimPCPlugin {

    /**
     * 导入发票；aiTravelRecord 为用户确认过的智能行程，尚未确认时为 null
     */
    protected void executeProcess(List<InvoiceVO> invoiceVOs, AITravelRecord aiTravelRecord) {
        InvoiceContext invoiceContext = createInvoiceContext(invoiceVOs);
        // This must be set before runProcess so the import steps can read the trip. A null trip is
        // passed through as is.
        invoiceContext.setAiTravelRecord(aiTravelRecord);
        runProcess(invoiceContext);
    }
}
