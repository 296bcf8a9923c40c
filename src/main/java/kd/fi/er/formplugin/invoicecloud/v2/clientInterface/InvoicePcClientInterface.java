package kd.fi.er.formplugin.invoicecloud.v2.clientInterface;

import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * PC 端发票插件对发票云页面返回的处理
 */
public interface InvoicePcClientInterface {

    /** 以编辑后的发票替换单据上序列号为 oldSerialNo 的发票 */
    void editInvoice(String oldSerialNo, InvoiceVO invoiceVO);

    /** 打开发票云发票列表 */
    void showInvoiceList(List<String> serialNos);
}
