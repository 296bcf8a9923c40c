package kd.fi.er.formplugin.daily.web.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 单据头申请人信息展示
 */
public class ShowUserInfoUtils {

    private static final String[] INFO_FIELDS = {"applier", "org", "company", "costdept", "costcompany", "tel", "applierposition"};

    /** Fills the "<field>V" labels (names of base data, texts as they are) and the applier's picture. */
    public static void initUserInfo(IDataModel model, IFormView view) {
        for (String field : INFO_FIELDS) {
            Label label = view.getControl(field + "V");
            if (label == null || model.getProperty(field) == null) {
                continue;
            }
            Object value = model.getValue(field);
            label.setText(value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : (String) value);
        }
        Image picture = view.getControl("applierpic");
        Long applierId = ErCommonUtils.getPk(model.getValue("applier"));
        if (picture != null && applierId != null) {
            picture.setUrl(ErCommonUtils.getUserImageFullPath(applierId));
        }
    }

    /** The applier can be changed only on a bill still being edited (status A or D). */
    public static void hiddenChangeApplier(IFormView view) {
        Object status = view.getModel().getValue("billstatus");
        view.setVisible("A".equals(status) || "D".equals(status), "changeapplier");
    }
}
