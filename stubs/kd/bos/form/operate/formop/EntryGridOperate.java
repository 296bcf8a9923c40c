/* Platform stand-in: an operation on the rows of one entry (its key comes from the form's metadata). */
package kd.bos.form.operate.formop;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.operate.FormOperate;

public abstract class EntryGridOperate extends FormOperate {
    private String entryKey;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** What the platform does when no plugin cancelled the operation. */
    public abstract void execute(IDataModel model);
}
