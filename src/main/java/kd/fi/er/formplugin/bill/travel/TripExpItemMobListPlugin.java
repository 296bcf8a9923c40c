/*
 * Lists the trip expense items that match a filter supplied by the caller, and returns one chosen
 * item id to the parent under selectedId. The filter arrives as a serialized string in the qFilter
 * parameter and is rebuilt before the query.
 */
package kd.fi.er.formplugin.bill.travel;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 差旅费用项目选择（移动端）：列出满足传入过滤条件（qFilter）的差旅费用项目，确定时返回点选的项目（selectedId）
 */
public class TripExpItemMobListPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller must serialize the QFilter in the form that QFilter.fromSerializedString
        // reads back.
        QFilter filter = QFilter.fromSerializedString(this.getView().getFormShowParameter().getCustomParam("qFilter"));
        for (DynamicObject item : QueryServiceHelper.query("er_tripexpenseitem", "id", new QFilter[]{filter})) {
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("expenseitem", item.get("id"), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            // Only the first selected row is used, and any further selection is ignored.
            int row = ((EntryGrid) this.getControl("entryentity")).getSelectRows()[0];
            this.getView().returnDataToParent(Collections.singletonMap("selectedId", ErCommonUtils.getPk(this.getModel().getValue("expenseitem", row))));
            this.getView().close();
        }
    }
}
