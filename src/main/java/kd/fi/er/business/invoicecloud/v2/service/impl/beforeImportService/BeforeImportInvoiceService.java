package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

/**
 * 导入发票前对单据已有数据的处理
 */
public interface BeforeImportInvoiceService extends IInvoiceService {
}
