/*
 * PC reimbursement import variant whose expense-item mapping step is a DoNothingImpl bound to the
 * same invoice context.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;

/**
 * PC 端导入发票（不自动匹配费用项目）基类：发票生成的费用明细不按发票类型填写费用项目，由用户选择
 */
public abstract class AbstractImportInvoiceNonautoPCPlugin extends AbstractImportInvoiceForReimPCPlugin {

    @Override
    protected IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        // This overrides the mapping step. Expense rows built from invoices then get their item
        // from the user, not from the invoice type.
        return new DoNothingImpl(invoiceContext);
    }
}
