package kd.fi.er.business.servicehelper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 信用等级
 */
public class CreditLevelServiceHelper {

    /** Shows the user's credit files (form er_creditfiles, custom param applierid) as a modal form. */
    public static void showCreditFilesForm(IFormView view, String applierId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("er_creditfiles");
        parameter.setCustomParam("applierid", applierId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
