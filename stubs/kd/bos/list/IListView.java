/* Platform stand-in: a list view as its plugins see it. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;

public interface IListView {
    /** The row the user is on (the last one selected or tapped), or null. */
    ListSelectedRow getCurrentSelectedRowInfo();
}
