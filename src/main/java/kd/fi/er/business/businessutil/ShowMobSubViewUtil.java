/*
 * After submit, opens the generic mobile list for the current bill's form, floating over the
 * current view.
 */
package kd.fi.er.business.businessutil;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.MobileListShowParameter;

/**
 * 移动端页面跳转
 */
public class ShowMobSubViewUtil {

    /** 提交后进入单据列表：在应用 appId 下打开该单据表单的移动端列表。 */
    public static void showListAfterSubmit(IFormView view, String appId, IFormPlugin plugin) {
        MobileListShowParameter parameter = new MobileListShowParameter();
        // bos_moblist hosts the list; the bill form id set next decides which bill's list it
        // shows.
        parameter.setFormId("bos_moblist");
        parameter.setBillFormId(view.getFormShowParameter().getFormId());
        parameter.setAppId(appId);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(parameter);
    }
}
