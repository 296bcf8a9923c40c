/*
 * Opens the invoice cloud's list, select and edit pages as modal forms. Each public method gets
 * its parameter from cloudPage, which returns null after showing a tip when the cost company has
 * no invoice cloud config; the caller then opens nothing. When a config exists, the caller adds
 * its own serial numbers or close callback. The PC and edit paths look up the config by the bill's
 * cost company, while the mobile list uses the config the caller passes in.
 */
package kd.fi.er.formplugin.invoicecloud.usecase;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimPlugin;

/**
 * 打开发票云页面：发票列表（移动端 er_invoicecloud_list_mb，PC 端 er_invoicecloud_list）、
 * 选择发票（er_invoicecloud_select）、编辑发票（er_invoicecloud_edit）。页面参数为发票云开票组织
 * invoiceOrgId、企业税号 taxRegNum 及发票序列号；费用承担公司未启用发票云时只提示。
 */
public class ShowInvoiceCloudPageUtil {

    /** 移动端：发票云中这些发票的列表 */
    public static void showAllInvoiceList(AbstractFormPlugin plugin, InvoiceCloudCfgBO config, Collection<String> serialNos) {
        // Uses the config passed in, so the caller decides which company's cloud settings apply.
        FormShowParameter parameter = cloudPage(plugin, config, "er_invoicecloud_list_mb");
        if (parameter != null) {
            // The serial numbers are copied into an ArrayList, so the page gets a list whatever
            // kind of collection the caller passes, such as a Set.
            parameter.setCustomParam("serialNos", new ArrayList<>(serialNos));
            plugin.getView().showForm(parameter);
        }
    }

    /** PC 端：发票云中这些发票的列表 */
    public static void viewInvoiceLst_pc(AbstractFormPlugin plugin, IDataModel model, Collection<String> serialNos, Long costCompanyId) {
        // The config comes from the costCompanyId argument, not from the model.
        FormShowParameter parameter = cloudPage(plugin, KingdeeInvoiceCloudConfig.getConfig(costCompanyId), "er_invoicecloud_list");
        if (parameter != null) {
            parameter.setCustomParam("serialNos", new ArrayList<>(serialNos));
            plugin.getView().showForm(parameter);
        }
    }

    /**
     * 选择发票：关闭时以插件记下的点击按钮（未记下时为 selectinvoice）回调插件，返回所选发票的序列号
     */
    public static void showSelectInvoicePage(AbstractFormPlugin plugin) {
        FormShowParameter parameter = cloudPage(plugin, KingdeeInvoiceCloudConfig.getConfig(costCompanyId(plugin.getModel())),
                "er_invoicecloud_select");
        if (parameter != null) {
            // The click key is the toolbar item that
            // AbstractImportInvoiceForReimPlugin.setClickKey stored. The plugin's closedCallBack
            // compares the returned action id with this key or with getCloseCallBackKey.
            String clickKey = plugin.getPageCache().get(AbstractImportInvoiceForReimPlugin.CLICK_KEY_CACHE);
            // The fallback "selectinvoice" is the same as the plugin's default close-callback key,
            // so the selection is still imported when no toolbar item was recorded.
            parameter.setCloseCallBack(new CloseCallBack(plugin, clickKey == null ? "selectinvoice" : clickKey));
            plugin.getView().showForm(parameter);
        }
    }

    /** 编辑发票：关闭时按给定回调返回原序列号 oldSerialNo 和编辑后的序列号 serialNo */
    public static void showEditInvoicePC(AbstractFormPlugin plugin, IDataModel model, String serialNo, CloseCallBack closeCallBack) {
        FormShowParameter parameter = cloudPage(plugin, KingdeeInvoiceCloudConfig.getConfig(costCompanyId(model)), "er_invoicecloud_edit");
        if (parameter != null) {
            parameter.setCustomParam("serialNo", serialNo);
            parameter.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(parameter);
        }
    }

    private static FormShowParameter cloudPage(AbstractFormPlugin plugin, InvoiceCloudCfgBO config, String formId) {
        // A null config means invoice cloud is not enabled for the company; the tip is shown here,
        // and the null return tells the caller to stop.
        if (config == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。",
                    "ShowInvoiceCloudPageUtil_0", "fi-er-formplugin"));
            return null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Modal display is what makes the close callbacks fire back to the plugin when the page
        // closes.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("invoiceOrgId", config.getInvoiceOrgId());
        parameter.setCustomParam("taxRegNum", config.getTaxRegnum());
        return parameter;
    }

    private static Long costCompanyId(IDataModel model) {
        // A bill without a costcompany field yields a null company id, which is then used for the
        // config lookup.
        return model.getProperty("costcompany") == null ? null : ErCommonUtils.getPk(model.getValue("costcompany"));
    }
}
