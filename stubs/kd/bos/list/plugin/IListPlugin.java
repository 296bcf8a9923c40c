/* Platform stand-in: the events a list plugin receives besides a form's. */
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MobFilterSortInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public interface IListPlugin extends IFormPlugin {
    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);

    void setFilter(SetFilterEvent e);

    void beforeShowBill(BeforeShowBillFormEvent e);

    void billListHyperLinkClick(HyperLinkClickArgs args);

    void mobFilterSortInit(MobFilterSortInitArgs args);

    void contextMenuClick(ContextMenuClickEvent e);
}
