/*
 * Narrows the seat-grade lookup of a detail row. It is built with the entry key and the
 * expense-item field key, reads that row's expense item and adds a matching filter before the list
 * opens.
 */
package kd.fi.er.formplugin.web.tripstandard;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 席别选择：只列出明细行费用项目的席别（er_seatgrade 的 expenseitem）
 */
public class BeforeMulSeatgradeF7SelectListener implements BeforeF7SelectListener {

    private final String entryKey;
    private final String expenseItemKey;

    public BeforeMulSeatgradeF7SelectListener(String entryKey, String expenseItemKey) {
        this.entryKey = entryKey;
        this.expenseItemKey = expenseItemKey;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataModel model = ((Control) evt.getSource()).getView().getModel();
        // A negative event row falls back to the entry's current row.
        int row = evt.getRow() >= 0 ? evt.getRow() : model.getEntryCurrentRowIndex(entryKey);
        // The item's pk is added as an equality filter on top of the list's existing filters, so
        // it narrows them rather than replacing them.
        Long expenseItemId = ErCommonUtils.getPk(model.getValue(expenseItemKey, row));
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
            .add(new QFilter("expenseitem", "=", expenseItemId));
    }
}
