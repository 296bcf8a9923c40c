/*
 * Contract for building reimbursement content from invoices when a QuickReimEvent occurs.
 */
package kd.fi.er.business.invoicecloud.v2.service;

/**
 * 由发票一键生成报销内容
 */
public interface IInvoiceQuickReimService {

    void quickReim(QuickReimEvent event);
}
