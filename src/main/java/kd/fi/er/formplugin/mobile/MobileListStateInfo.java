/*
 * Holds one status tab's key, bill statuses and caption in final fields. CoreBaseBillListNew reads
 * them to title the tab and to filter the list by billstatus.
 */
package kd.fi.er.formplugin.mobile;

import java.util.List;

/**
 * 移动端列表的状态页签：页签标识、页签下显示的单据状态、页签标题
 */
public class MobileListStateInfo {

    private final String tabKey;
    private final List<String> billStatusList;
    private final MultiLang caption;

    public MobileListStateInfo(String tabKey, List<String> billStatusList, MultiLang caption) {
        this.tabKey = tabKey;
        this.billStatusList = billStatusList;
        this.caption = caption;
    }

    public String getTabKey() {
        return tabKey;
    }

    public List<String> getBillStatusList() {
        return billStatusList;
    }

    public MultiLang getCaption() {
        return caption;
    }
}
