/*
 * Limits a trip row's cost center picker to enabled leaf cost centers, using that row's cost
 * company and cost dept as read when the picker opens.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 行程成本中心 F7：只列出该行程费用承担公司下、费用承担部门的启用的末级成本中心（未填的条件不限）
 */
public class TripBeforeCostCenterF7SelectListener implements BeforeF7SelectListener {

    private final IFormView view;

    public TripBeforeCostCenterF7SelectListener(IFormView view) {
        this.view = view;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataModel model = view.getModel();
        Long costCompanyId = ErCommonUtils.getPk(model.getValue("entrycostcompany", evt.getRow()));
        Long costDeptId = ErCommonUtils.getPk(model.getValue("entrycostdept", evt.getRow()));
        // Each condition is added only when its field is filled; with neither filled, any enabled
        // leaf cost center can be picked.
        QFilter filter = new QFilter("enable", "=", "1").and("isleaf", "=", Boolean.TRUE);
        if (costCompanyId != null) {
            filter.and("accountorg", "=", costCompanyId);
        }
        if (costDeptId != null) {
            filter.and("dept", "=", costDeptId);
        }
        evt.addCustomQFilter(filter);
    }
}
