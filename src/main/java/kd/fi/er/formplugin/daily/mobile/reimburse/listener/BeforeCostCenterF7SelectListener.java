/*
 * Restricts the cost center picker to enabled leaf cost centers, narrowed to one accounting org
 * when a cost company is set. The same listener serves the header field std_costcenter and row
 * fields, and the property name of the event picks which cost company applies.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 成本中心 F7：只列出费用承担公司下启用的末级成本中心（表头取表头承担公司，分录取该行承担公司）
 */
public class BeforeCostCenterF7SelectListener implements BeforeF7SelectListener {

    private final IFormView view;

    public BeforeCostCenterF7SelectListener(IFormView view) {
        this.view = view;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataModel model = view.getModel();
        boolean head = "std_costcenter".equalsIgnoreCase(evt.getProperty().getName());
        // Any property other than std_costcenter reads entrycostcompany from the row given by the
        // event.
        Long costCompanyId = ErCommonUtils.getPk(head ? model.getValue("costcompany") : model.getValue("entrycostcompany", evt.getRow()));
        QFilter filter = new QFilter("enable", "=", "1").and("isleaf", "=", Boolean.TRUE);
        if (costCompanyId != null) {
            filter.and("accountorg", "=", costCompanyId);
        }
        evt.addCustomQFilter(filter);
    }
}
