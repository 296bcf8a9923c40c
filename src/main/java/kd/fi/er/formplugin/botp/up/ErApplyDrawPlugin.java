/*
 * Shows the apply bill details that the caller passes in billlist as selectable rows, and returns
 * the ones selected. Each row keeps its bill id and entry id, so the returned selection names both
 * the bill and the exact detail.
 */
package kd.fi.er.formplugin.botp.up;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 申请单选单页面（er_apply_draw）：列出报销单传入的申请单明细（billlist），确定时按实体返回所选明细
 * {er_dailyapplybill: 单据id与分录id}。
 */
public class ErApplyDrawPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // Each map is read by the keys billno, billid, entryid and orgiexpebalanceamount.
        List<Map<String, Object>> bills = this.getView().getFormShowParameter().getCustomParam("billlist");
        for (Map<String, Object> bill : bills) {
            int row = model.createNewEntryRow("billentry");
            model.setValue("billno", bill.get("billno"), row);
            model.setValue("billid", bill.get("billid"), row);
            model.setValue("entryid", bill.get("entryid"), row);
            model.setValue("orgiexpebalanceamount", bill.get("orgiexpebalanceamount"), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (int row : ((EntryGrid) this.getControl("billentry")).getSelectRows()) {
                DynamicObject bill = this.getModel().getEntryRowEntity("billentry", row);
                // The row's bill id and entry id form one selected row. For example, bill 10 with
                // entry 3 becomes (10, 3).
                rows.add(new ListSelectedRow(bill.get("billid"), bill.get("entryid")));
            }
            // The key is always er_dailyapplybill, whatever the rows hold, and the map is returned
            // even when nothing is selected.
            this.getView().returnDataToParent(Collections.singletonMap("er_dailyapplybill", rows));
            this.getView().close();
        }
    }
}
