/* Platform stand-in: the base of list plugins; every list event is a no-op hook here. */
package kd.bos.list.plugin;

import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.MobFilterSortInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    @Override
    public void mobFilterSortInit(MobFilterSortInitArgs args) {
    }

    @Override
    public void contextMenuClick(ContextMenuClickEvent e) {
    }
}
