package kd.fi.er.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.fi.er.model.FormModel;

/**
 * 打开页面的公共方法
 */
public class ShowPageUtils {

    /**
     * Shows the form named by paramMap: formId, formName (caption), customParam, showType and needCallBack.
     * With needCallBack the plugin gets closedCallBack with the formId as the action id.
     */
    @SuppressWarnings("unchecked")
    public static void showPage(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        String formId = (String) paramMap.get("formId");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption((String) paramMap.get("formName"));
        if (paramMap.get("showType") != null) {
            parameter.getOpenStyle().setShowType((ShowType) paramMap.get("showType"));
        }
        if (paramMap.get("customParam") != null) {
            parameter.getCustomParams().putAll((Map<String, Object>) paramMap.get("customParam"));
        }
        if (Boolean.TRUE.equals(paramMap.get("needCallBack"))) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        plugin.getView().showForm(parameter);
    }

    /** Shows a web form (a PC page) from paramMap, as showPage does: with needCallBack its formId is the action id. */
    public static void showWebForm(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        showPage(paramMap, plugin);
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

    /** Shows the form that the model describes, as showPage(Map) does. */
    public static void showPage(FormModel formModel, AbstractFormPlugin plugin) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formId", formModel.getFormId());
        paramMap.put("formName", formModel.getFormName());
        paramMap.put("formType", formModel.getFormType());
        paramMap.put("customParam", formModel.getCustomParam());
        paramMap.put("showType", formModel.getShowType());
        paramMap.put("needCallBack", formModel.isNeedCallBack());
        showPage(paramMap, plugin);
    }

    /** Passes the form's status (new, edit or view only) on to the page it opens (custom param "formstatus"). */
    public static void setFormStatusToCustomParam(Map<String, Object> param, IFormView view) {
        param.put("formstatus", view.getFormShowParameter().getStatus().name());
    }
}
