package kd.fi.er.common;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 打开页面的公共方法
 */
public class ShowPageUtils {

    /**
     * Shows the form named by paramMap: formId, formName (caption), showType and needCallBack.
     * With needCallBack the plugin gets closedCallBack with the formId as the action id.
     */
    public static void showPage(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        String formId = (String) paramMap.get("formId");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption((String) paramMap.get("formName"));
        if (paramMap.get("showType") != null) {
            parameter.getOpenStyle().setShowType((ShowType) paramMap.get("showType"));
        }
        if (Boolean.TRUE.equals(paramMap.get("needCallBack"))) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        plugin.getView().showForm(parameter);
    }
}
