/*
 * Removes the attachments of invoices taken off a saved bill, in two calls around one operation.
 * setCacheNeedAttachment runs before save or submit and stores the removed serial numbers as JSON
 * in the page cache. afterOperationDeleteAttachment reads them back and deletes the matching
 * attachments only if the operation succeeded. The page-cache entry is the only state the two
 * calls share.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service.utils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;

/**
 * 删除发票后删除其附件：保存（提交）前记下已保存的单据上有、而当前已删除的发票，操作成功后删除
 * 这些发票的附件（bos_attachment：billtype、interid、serialno）
 */
public class DeleteAttachmentByDeleteInvoiceUtil {

    private static final String CACHE_KEY = "needDeleteAttachSerialNos";

    public static void setCacheNeedAttachment(BeforeDoOperationEventArgs evt, AbstractFormPlugin plugin) {
        String operateKey = ((FormOperate) evt.getSource()).getOperateKey();
        Object pk = plugin.getModel().getDataEntity().getPkValue();
        // Because && binds tighter than ||, this reads as: not save and not submit, or no pk.
        // Other operations and unsaved bills are skipped.
        if (!"save".equals(operateKey) && !"submit".equals(operateKey) || pk == null) {
            return;
        }
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(pk, plugin.getView().getEntityId());
        if (saved == null) {
            return;
        }
        List<String> current = InvoiceServiceHelper.getAllSerialNos(plugin.getModel());
        // Removed means the serial number is on the stored bill but not on the current model. Null
        // serial numbers are ignored, and an empty result writes nothing to the cache.
        Set<String> removed = saved.getDynamicObjectCollection("invoiceentry").stream().map(invoice -> invoice.getString("serialno"))
                .filter(serialNo -> serialNo != null && !current.contains(serialNo)).collect(Collectors.toSet());
        if (!removed.isEmpty()) {
            plugin.getPageCache().put(CACHE_KEY, JSON.toJSONString(removed));
        }
    }

    public static void afterOperationDeleteAttachment(AfterDoOperationEventArgs args, AbstractFormPlugin plugin) {
        String cached = plugin.getPageCache().get(CACHE_KEY);
        if (cached == null) {
            return;
        }
        // The entry is cleared before the success check, so a failed operation does not leave old
        // serial numbers for the next one.
        plugin.getPageCache().remove(CACHE_KEY);
        if (!args.getOperationResult().isSuccess()) {
            return;
        }
        List<String> serialNos = JSON.parseArray(cached, String.class);
        // Only attachments of this bill type and bill id with one of the cached serial numbers are
        // deleted.
        DeleteServiceHelper.delete("bos_attachment", new QFilter[]{new QFilter("billtype", "=", plugin.getView().getEntityId()),
            new QFilter("interid", "=", plugin.getModel().getDataEntity().getPkValue()), new QFilter("serialno", "in", serialNos)});
    }
}
