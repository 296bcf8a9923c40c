/*
 * Helpers the invoice plugins call to refresh the invoice area and to copy invoice files into bill
 * attachments. The label and visibility helpers depend only on the invoice entry row count and a
 * page-cache flag, so they can run after any change to the entry. getInvoiceAttachments asks the
 * invoice cloud service for the bill's invoices by serial number. It then saves one bos_attachment
 * record for each invoice that has a download URL and no attachment yet.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票区域的界面处理与发票附件
 */
public class InvoicePluginUtils {

    /**
     * Page-cache key that records, as true or false, whether the invoice detail is expanded.
     */
    private static final String VECTOR_CACHE = "invoiceVectorExpand";

    /** 发票张数标签 lbl_invoicecount */
    public static void updateInvoiceLabel(IFormView view) {
        Label label = view.getControl("lbl_invoicecount");
        // Forms without the label or without an invoice entry are left unchanged.
        if (label != null && view.getModel().getProperty("invoiceentry") != null) {
            label.setText(String.valueOf(view.getModel().getEntryRowCount("invoiceentry")));
        }
    }

    /**
     * 移动端发票删除：删除模式下显示“完成”和各发票的删除按钮，否则有发票时显示“删除”；
     * showLabels 为否时两个标签都隐藏
     */
    public static void updateInvoiceDeleteLabelMob(IFormView view, boolean deleteMode, boolean showLabels) {
        // Non-mobile views return without any change.
        if (!(view instanceof IMobileView)) {
            return;
        }
        boolean hasInvoice = view.getModel().getEntryRowCount("invoiceentry") > 0;
        // Example: in delete mode with labels shown, Done and the per-invoice delete buttons
        // appear and Delete is hidden. Outside delete mode, Delete appears only when at least one
        // invoice exists.
        view.setVisible(showLabels && !deleteMode && hasInvoice, "lab_delete_invoice");
        view.setVisible(showLabels && deleteMode, "lab_done_invoice");
        view.setVisible(deleteMode, "invoicedelete");
    }

    /** 展开或收起发票明细（flex_invoicedetail），箭头随之切换 */
    public static void setVector(IFormView view) {
        // A missing cache entry counts as collapsed, so the first call expands.
        boolean expand = !"true".equals(view.getPageCache().get(VECTOR_CACHE));
        view.getPageCache().put(VECTOR_CACHE, String.valueOf(expand));
        view.setVisible(expand, "flex_invoicedetail");
        view.setVisible(expand, "vectorap111");
        view.setVisible(!expand, "flex_arow111");
    }

    /**
     * 同步发票附件：把发票云中单据各发票的文件（下载地址）作为单据附件（bos_attachment：billtype、
     * interid、name、url、serialno），已有附件的发票不再添加。单据需先保存。
     */
    public static void getInvoiceAttachments(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = plugin.getModel();
        Object billId = model.getDataEntity().getPkValue();
        // A new bill has a null or zero pk. Attachments need the bill id for interid.
        if (billId == null || Long.valueOf(0L).equals(billId)) {
            view.showTipNotification(ResManager.loadKDString("请先保存单据，再同步发票附件。", "InvoicePluginUtils_0", "fi-er-formplugin"));
            return;
        }
        List<String> serialNos = InvoiceServiceHelper.getAllSerialNos(model);
        // With no invoices there is nothing to query and no message is shown.
        if (serialNos.isEmpty()) {
            return;
        }
        List<InvoiceVO> invoiceVOs;
        try {
            Map<String, Object> param = new HashMap<>(2);
            param.put("serialNos", serialNos);
            invoiceVOs = InvoiceSwitchService.getInstanceService().queryInvoicesBySerialNos(model.getDataEntity(true), param);
        } catch (Exception e) {
            view.showErrorNotification(e.getMessage());
            return;
        }
        int added = 0;
        for (InvoiceVO invoiceVO : invoiceVOs) {
            QFilter[] attached = {new QFilter("billtype", "=", view.getEntityId()), new QFilter("interid", "=", billId),
                new QFilter("serialno", "=", invoiceVO.getSerialNo())};
            // Invoices without a download URL are skipped. So are invoices already attached for
            // this billtype, interid and serialno, which keeps repeated syncs from adding
            // duplicates.
            if (StringUtils.isBlank(invoiceVO.getDownloadUrl()) || QueryServiceHelper.exists("bos_attachment", attached)) {
                continue;
            }
            DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            attachment.set("billtype", view.getEntityId());
            attachment.set("interid", billId);
            attachment.set("name", invoiceVO.getInvoiceNo() + ".pdf");
            attachment.set("url", invoiceVO.getDownloadUrl());
            attachment.set("serialno", invoiceVO.getSerialNo());
            SaveServiceHelper.save(new DynamicObject[]{attachment});
            added++;
        }
        // Reports how many attachments this run added, which can be zero.
        view.showSuccessNotification(String.format(ResManager.loadKDString("已同步%s个发票附件。", "InvoicePluginUtils_1", "fi-er-formplugin"), added));
    }
}
