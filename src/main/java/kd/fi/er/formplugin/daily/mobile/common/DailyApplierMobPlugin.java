package kd.fi.er.formplugin.daily.mobile.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.formplugin.daily.web.ChangeApplierPlugin;

/**
 * 更换申请人（移动端）：选择单据申请人以外的人员，带出其岗位所在部门、公司、岗位与电话；确定后返回给单据。
 */
public class DailyApplierMobPlugin extends AbstractFormPlugin {

    /** The applier F7 leaves out the bill's applier (custom param "applier"). */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
        BasedataEdit applier = getControl("applier");
        applier.addBeforeF7SelectListener(evt -> evt.addCustomQFilter(
                new QFilter("id", "!=", getView().getFormShowParameter().getCustomParam("applier"))));
    }

    /** The picked user's main post gives the dept, its company and the post name; the user gives the tel. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!"applier".equals(e.getProperty().getName())) {
            return;
        }
        IDataModel model = getModel();
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        DynamicObject post = ChangeApplierPlugin.getMainPost(applier);
        Long deptId = post == null ? null : post.getLong("dpt_id");
        model.setValue("org", deptId);
        model.setValue("company", post == null ? null : CoreBaseBillServiceHelper.initCompanyByDept(deptId));
        model.setValue("applierpositionstr", post == null ? null : post.getString("post"));
        model.setValue("tel", applier == null ? null : applier.getString("phone"));
    }

    /** OK returns the applier, org and company as objects, the post name and the tel; with nobody picked it returns nothing. */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        IDataModel model = getModel();
        if (model.getValue("applier") != null) {
            Map<String, Object> returnData = new HashMap<>();
            for (String key : new String[]{"applier", "org", "company", "applierpositionstr", "tel"}) {
                returnData.put(key, model.getValue(key));
            }
            getView().returnDataToParent(returnData);
        }
        getView().close();
    }
}
