/* Platform stand-in: a list form as its list plugins see it: the rows the user selected, the row in focus and the list's data side. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    /** The row the user is on (the last one selected, tapped or clicked), or null. */
    ListSelectedRow getCurrentSelectedRowInfo();

    IListModel getListModel();
}
