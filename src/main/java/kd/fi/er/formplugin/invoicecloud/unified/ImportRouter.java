package kd.fi.er.formplugin.invoicecloud.unified;

import kd.fi.er.formplugin.invoicecloud.v2.FormPluginInvoiceImportExecutor;
import kd.fi.er.formplugin.invoicecloud.v3.writer.ClientType;
import kd.fi.er.formplugin.invoicecloud.v3.writer.ImportMode;

/**
 * 发票导入路由：按单据类型、导入方式、客户端和业务事项选择导入执行器
 */
public class ImportRouter {

    private static final ImportRouter INSTANCE = new ImportRouter();

    public static ImportRouter getInstance() {
        return INSTANCE;
    }

    /**
     * The executor for importing into a bill of the entity. A smart import on the PC runs the
     * import of the bill form's own invoice plugin (v2), the one every bill type has.
     */
    public InvoiceImportExecutor route(String entityId, ImportMode mode, ClientType clientType, Long bizItemId) {
        return new FormPluginInvoiceImportExecutor();
    }
}
