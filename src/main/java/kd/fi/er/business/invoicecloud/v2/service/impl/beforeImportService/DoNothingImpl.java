/*
 * No-op step: the constructor takes the context like the other steps but keeps nothing, and
 * process returns without touching the bill.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * 不需要处理的步骤：导入流程中被选为“无操作”的一步（如单据上还没有行程时的导入前处理）
 */
public class DoNothingImpl implements BeforeImportInvoiceService {

    public DoNothingImpl(InvoiceContext invoiceContext) {
    }

    @Override
    public void process() {
        // 按设计不做任何处理
    }
}
