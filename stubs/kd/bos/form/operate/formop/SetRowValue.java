/*
 * Platform stand-in: an operation that sets a field of the entry's selected rows to a value, as
 * enabling or disabling rows does; the form's metadata gives the entry, "field" and "value".
 */
package kd.bos.form.operate.formop;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;

public class SetRowValue extends EntryGridOperate {
    private String field;
    private Object value;

    public void setFieldValue(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    @Override
    public void execute(IDataModel model) {
        EntryGrid grid = getView().getControl(getEntryKey());
        for (int row : grid.getSelectRows()) {
            model.setValue(field, value, row);
        }
    }
}
