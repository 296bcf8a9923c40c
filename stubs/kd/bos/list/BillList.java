/* Platform stand-in: the grid of a list form ("billlistap"): bound to the entity whose records it shows; the rows selected are the list view's selection. */
package kd.bos.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(((ListView) getView()).getBindEntityId());
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }
}
