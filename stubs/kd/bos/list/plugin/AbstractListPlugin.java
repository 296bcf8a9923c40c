/* Platform stand-in: the base of list plugins; every list event is a no-op hook here. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MobFilterSortInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    @Override
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    @Override
    public void mobFilterSortInit(MobFilterSortInitArgs args) {
    }

    @Override
    public void contextMenuClick(ContextMenuClickEvent e) {
    }

    /** The rows the user selected in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }
}
