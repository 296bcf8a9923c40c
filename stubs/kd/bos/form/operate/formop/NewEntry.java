/* Platform stand-in: the "add row" operation of an entry. */
package kd.bos.form.operate.formop;

import kd.bos.entity.datamodel.IDataModel;

public class NewEntry extends EntryGridOperate {
    @Override
    public void execute(IDataModel model) {
        model.createNewEntryRow(getEntryKey());
    }
}
