/*
 * Narrows the cost dept picker to the bill company and the orgs below it, with the company read
 * from the model each time the picker opens rather than fixed at construction.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.Collections;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 费用承担部门 F7：只列出单据公司及其下级组织
 */
public class BeforeCostDeptF7SelectListener implements BeforeF7SelectListener {

    private final IDataModel model;

    public BeforeCostDeptF7SelectListener(IDataModel model) {
        this.model = model;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // With no company on the bill no filter is added, so the picker is not limited by company.
        if (companyId != null) {
            evt.addCustomQFilter(new QFilter("id", "in",
                    OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(companyId), true)));
        }
    }
}
