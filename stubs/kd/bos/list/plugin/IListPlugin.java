/* Platform stand-in: the events a list plugin receives besides a form's. */
package kd.bos.list.plugin;

import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.MobFilterSortInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public interface IListPlugin extends IFormPlugin {
    void setFilter(SetFilterEvent e);

    void beforeShowBill(BeforeShowBillFormEvent e);

    void mobFilterSortInit(MobFilterSortInitArgs args);

    void contextMenuClick(ContextMenuClickEvent e);
}
