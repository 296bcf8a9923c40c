package kd.fi.er.common;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;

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

    /** Shows the list of paramMap's formId, with its showType and listFilterParameter. */
    public static void showWebList(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId((String) paramMap.get("formId"));
        if (paramMap.get("showType") != null) {
            parameter.getOpenStyle().setShowType((ShowType) paramMap.get("showType"));
        }
        if (paramMap.get("listFilterParameter") != null) {
            parameter.setListFilterParameter((ListFilterParameter) paramMap.get("listFilterParameter"));
        }
        plugin.getView().showForm(parameter);
    }
}
