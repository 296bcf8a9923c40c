/*
 * The v2 import executor passes the invoices to the invoice plugin already registered on the form
 * view, so an import started elsewhere runs the same path as the user's own import.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.unified.InvoiceImportExecutor;

/**
 * 由单据的发票插件导入发票（v2）：与用户在单据上选择发票后的导入相同
 */
public class FormPluginInvoiceImportExecutor implements InvoiceImportExecutor {

    @Override
    public String getVersion() {
        return "v2";
    }

    /** Runs the import process of the view's invoice plugin on the invoices; a form without one is refused. */
    @Override
    public void execute(IFormView view, List<InvoiceVO> invoiceVOs) {
        FormViewPluginProxy plugins = view.getService(FormViewPluginProxy.class);
        // Only the first AbstractImportInvoiceForReimPlugin found in the plugin list runs. The
        // method returns right after it.
        for (IFormPlugin plugin : plugins.getPlugIns()) {
            if (plugin instanceof AbstractImportInvoiceForReimPlugin) {
                ((AbstractImportInvoiceForReimPlugin) plugin).executeProcess(invoiceVOs);
                return;
            }
        }
        // Reached when no plugin matches, including when the plugin list is empty.
        throw new KDBizException(String.format("单据%s不能导入发票。", view.getEntityId()));
    }
}
