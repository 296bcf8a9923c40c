/*
 * Limits the cost company picker to an id list built each time the picker opens: the bill company
 * first, then every accounting org met while walking up from the cost dept through parent_id. The
 * dept and company are fixed at construction, so new values need a new listener.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 费用承担公司 F7：承担部门及其上级中的核算组织，以及单据公司
 */
public class BeforeCostCompanyF7SelectListener implements BeforeF7SelectListener {

    private final Long deptId;
    private final Long companyId;

    public BeforeCostCompanyF7SelectListener(Long deptId, Long companyId) {
        this.deptId = deptId;
        this.companyId = companyId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        List<Long> ids = new ArrayList<>();
        if (companyId != null) {
            ids.add(companyId);
        }
        DynamicObject org = deptId == null ? null : BusinessDataServiceHelper.loadSingle(deptId, "bos_org");
        // The walk stops at the top of the org tree or once 100 ids have been gathered.
        while (org != null && ids.size() < 100) {
            if (org.getBoolean("isaccounting")) {
                ids.add(org.getLong("id"));
            }
            org = org.get("parent_id") == null ? null : BusinessDataServiceHelper.loadSingle(org.get("parent_id"), "bos_org");
        }
        evt.addCustomQFilter(new QFilter("id", "in", ids));
    }
}
