/* Platform stand-in: the "delete row" operation of an entry; it deletes the entry's current row. */
package kd.bos.form.operate.formop;

import kd.bos.entity.datamodel.IDataModel;

public class DeleteEntry extends EntryGridOperate {
    @Override
    public void execute(IDataModel model) {
        int row = model.getEntryCurrentRowIndex(getEntryKey());
        if (model.getEntryRowEntity(getEntryKey(), row) != null) {
            model.deleteEntryRow(getEntryKey(), row);
        }
    }
}
