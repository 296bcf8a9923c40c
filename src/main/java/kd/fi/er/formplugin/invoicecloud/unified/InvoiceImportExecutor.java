package kd.fi.er.formplugin.invoicecloud.unified;

import java.util.List;

import kd.bos.form.IFormView;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 发票导入执行器：把发票导入单据
 */
public interface InvoiceImportExecutor {

    /** 执行器版本 */
    String getVersion();

    /** Imports the invoices into the bill of the view. */
    void execute(IFormView view, List<InvoiceVO> invoiceVOs);
}
