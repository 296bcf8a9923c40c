package kd.fi.er.formplugin.billingpool;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 计费池附件
 */
public class PoolAttachmentUtils {

    /** Opens the attachment preview of a billing pool (form er_poolattachment, custom param billingPoolId). */
    public static void openAttachmentPreview(IFormView view, Long billingPoolId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("er_poolattachment");
        parameter.setCustomParam("billingPoolId", billingPoolId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
