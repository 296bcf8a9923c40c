/*
 * Drives the PC applier-change dialog: choosing an applier fills the dept, tel and post on the
 * page, and OK hands them back to the bill that opened the dialog and then closes it. getMainPost
 * is public and static, so the mobile picker reuses it to find the same post row.
 */
package kd.fi.er.formplugin.daily.web;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 变更申请人：选择申请人，带出其部门、电话、岗位；确定后返回给单据（applier、org、tel、applierposition）。
 */
public class ChangeApplierPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener the OK button's clicks never reach click().
        addClickListeners("btnok");
    }

    /** The picked applier's main post gives the dept and the post; the user gives the tel. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!"applier".equals(e.getProperty().getName())) {
            return;
        }
        IDataModel model = getModel();
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        DynamicObject post = getMainPost(applier);
        // Clearing the applier makes post null, so org, tel and post are all cleared.
        model.setValue("org", post == null ? null : post.getLong("dpt_id"));
        model.setValue("tel", applier == null ? null : applier.getString("phone"));
        model.setValue("applierposition", post == null ? null : post.getString("post"));
    }

    /** The user's post row in their main org, or null. */
    public static DynamicObject getMainPost(DynamicObject user) {
        // The user's main org id is matched against dpt_id in the user's entryentity post rows;
        // the first matching row wins, and null comes back when no row matches.
        Long deptId = user == null ? null : UserServiceHelper.getUserMainOrgId((Long) user.getPkValue());
        return user == null ? null : user.getDynamicObjectCollection("entryentity").stream()
                .filter(p -> deptId.equals(p.getLong("dpt_id"))).findFirst().orElse(null);
    }

    /** OK returns the page's applier info as ids; with no applier picked it returns nothing. */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        IDataModel model = getModel();
        // Applier and org go back as ids, unlike the mobile picker, which returns the objects; tel
        // and post are returned as they stand.
        Long applierId = ErCommonUtils.getPk(model.getValue("applier"));
        if (applierId != null) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("applier", applierId);
            returnData.put("org", ErCommonUtils.getPk(model.getValue("org")));
            returnData.put("tel", model.getValue("tel"));
            returnData.put("applierposition", model.getValue("applierposition"));
            getView().returnDataToParent(returnData);
        }
        // The dialog closes on OK whether or not any data was returned.
        getView().close();
    }
}
