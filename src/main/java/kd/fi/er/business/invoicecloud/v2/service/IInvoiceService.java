/*
 * Each step receives its context when it is built, so process takes no arguments.
 */
package kd.fi.er.business.invoicecloud.v2.service;

/**
 * 发票导入流程中的一步，作用于构造时给定的 InvoiceContext
 */
public interface IInvoiceService {

    void process();
}
