/*
 * Lists the payees of one applier as selectable rows. On OK it returns the ids of the selected
 * rows to the parent page under the key selectedIds. The entry is filled once, when the page's
 * data is created.
 */
package kd.fi.er.formplugin.bill.travel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 选择收款人（移动端）：列出申请人（applierId）启用的收款人，确定时返回所选收款人的 id（selectedIds）
 */
public class TripCardGridRecMobPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object applierId = this.getView().getFormShowParameter().getCustomParam("applierId");
        // Only payees whose payer equals applierId and whose enable field is "1" are listed.
        QFilter filter = new QFilter("payer", "=", applierId).and("enable", "=", "1");
        // Each payee id goes into the payer field of a new entry row.
        for (DynamicObject payeer : QueryServiceHelper.query("er_payeer", "id", new QFilter[]{filter})) {
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("payer", payeer.get("id"), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            List<Long> selectedIds = new ArrayList<>();
            // When nothing is picked the list stays empty, and the empty list is still returned.
            for (int row : ((EntryGrid) this.getControl("entryentity")).getSelectRows()) {
                selectedIds.add(ErCommonUtils.getPk(this.getModel().getValue("payer", row)));
            }
            this.getView().returnDataToParent(Collections.singletonMap("selectedIds", selectedIds));
            this.getView().close();
        }
    }
}
