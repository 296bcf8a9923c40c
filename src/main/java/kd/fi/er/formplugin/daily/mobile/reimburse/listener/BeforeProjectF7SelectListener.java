/*
 * Restricts the project picker with three filters added one by one: enabled projects, projects the
 * company may use as bd_project base data, and projects that have no member or have the given user
 * as member. The static method lets other pickers apply the same three filters without an
 * instance.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 项目 F7：只列出公司可用的、启用的项目，且项目没有指定成员或成员（member）是申请人
 */
public class BeforeProjectF7SelectListener implements BeforeF7SelectListener {

    private final Long userId;
    private final Long companyId;

    public BeforeProjectF7SelectListener(Long userId, Long companyId) {
        this.userId = userId;
        this.companyId = companyId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        beforeProjectF7Select(evt, companyId, userId);
    }

    public static void beforeProjectF7Select(BeforeF7SelectEvent evt, Long companyId, Long userId) {
        evt.addCustomQFilter(new QFilter("enable", "=", "1"));
        evt.addCustomQFilter(BaseDataServiceHelper.getBaseDataFilter("bd_project", companyId));
        evt.addCustomQFilter(new QFilter("member", "is null", null).or("member", "=", userId));
    }
}
