/*
 * Mobile list base that spreads bills across tabs of the tabap control by status. Subclasses pass
 * the tab definitions once. initialize sets each tab's title, and setFilter adds a billstatus
 * filter for the selected tab.
 */
package kd.fi.er.formplugin.mobile;

import java.util.Collections;
import java.util.List;

import kd.bos.form.container.Tab;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 移动端单据列表基类：状态页签（tabap）的每一页显示一组单据状态的单据
 */
public abstract class CoreBaseBillListNew extends AbstractMobListPlugin {

    private static final String TAB_KEY = "tabap";

    /**
     * The first definition serves as the default tab.
     */
    private final List<MobileListStateInfo> stateInfoList;

    protected CoreBaseBillListNew(List<MobileListStateInfo> stateInfoList) {
        this.stateInfoList = stateInfoList;
    }

    /** 页签标题取各状态页的多语言文本 */
    @Override
    public void initialize() {
        super.initialize();
        for (MobileListStateInfo stateInfo : stateInfoList) {
            this.getView().updateControlMetadata(stateInfo.getTabKey(),
                Collections.singletonMap("text", stateInfo.getCaption().getLocaleValue()));
        }
    }

    /** 列表只显示当前页签（未切换时为第一个页签）的单据状态 */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        MobileListStateInfo stateInfo = getCurrentStateInfo();
        if (stateInfo != null) {
            e.getQFilters().add(new QFilter("billstatus", "in", stateInfo.getBillStatusList()));
        }
    }

    private MobileListStateInfo getCurrentStateInfo() {
        Tab tab = this.getControl(TAB_KEY);
        String currentTab = tab == null ? null : tab.getCurrentTab();
        for (MobileListStateInfo stateInfo : stateInfoList) {
            // With no tab control or no current tab, the first definition is used. If no
            // definition matches, no status filter is added.
            if (currentTab == null || stateInfo.getTabKey().equals(currentTab)) {
                return stateInfo;
            }
        }
        return null;
    }

    /** 列表的单据实体 */
    protected String getEntityName() {
        // Expects the view to have been opened with a ListShowParameter; otherwise the cast fails.
        return ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
    }
}
