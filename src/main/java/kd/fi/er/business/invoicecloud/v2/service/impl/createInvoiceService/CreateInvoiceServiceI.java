package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

/**
 * 将发票写入单据的发票分录及发票明细分录
 */
public interface CreateInvoiceServiceI extends IInvoiceService {
}
