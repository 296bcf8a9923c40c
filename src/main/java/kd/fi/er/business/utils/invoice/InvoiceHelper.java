/*
 * Sets how a bill's invoice area looks. The billing-pool import button and pool fields show when
 * the cost company has pool configs (hasPoolConfig) or pool invoices exist. The invoice container
 * collapses when there are no invoice rows.
 */
package kd.fi.er.business.utils.invoice;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 单据发票区域的显示
 */
public class InvoiceHelper {

    /**
     * Invoice entry fields that setBillingPoolField shows or hides together.
     */
    private static final String[] POOL_FIELDS = {"poolreimburseamount", "poolcurreimburseamount", "oribalanceamount",
        "isexcessreim", "poolattachment"};

    /** 从计费池导入按钮：费用承担公司配置了计费池时显示 */
    public static void setBillingPoolBtn(IFormView view) {
        view.setVisible(hasPoolConfig(view), "importbillingpool");
    }

    /** 发票分录的计费池字段：配置了计费池或已有来自计费池的发票时显示 */
    public static void setBillingPoolField(IFormView view) {
        IDataModel model = view.getModel();
        // The ispool check keeps forms without that field from reading it; because of ||, pool
        // configs are queried only when no row is a pool invoice.
        boolean poolInvoices = model.getProperty("ispool") != null
                && model.getEntryEntity("invoiceentry").stream().anyMatch(invoice -> invoice.getBoolean("ispool"));
        view.setVisible(poolInvoices || hasPoolConfig(view), POOL_FIELDS);
    }

    /** 发票区域：没有发票时收起，有发票时展开 */
    public static void setInvoiceContainCollapse(IFormView view) {
        AdvContainer container = view.getControl("invoice_entry_container");
        // Forms without the container or the invoice entry are left alone.
        if (container != null && view.getModel().getProperty("invoiceentry") != null) {
            container.setCollapse(view.getModel().getEntryRowCount("invoiceentry") == 0);
        }
    }

    private static boolean hasPoolConfig(IFormView view) {
        // A bill without a costcompany field or value counts as having no pool config.
        Long costCompanyId = view.getModel().getProperty("costcompany") == null ? null
                : ErCommonUtils.getPk(view.getModel().getValue("costcompany"));
        return costCompanyId != null && !BillingPoolConfigUtils.queryPoolConfigs(costCompanyId).isEmpty();
    }
}
