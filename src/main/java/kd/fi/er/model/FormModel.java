/*
 * Carries the parameters for opening a page. All of them are fixed at construction except the show
 * type, which a caller sets afterwards.
 */
package kd.fi.er.model;

import java.util.Map;

import kd.bos.form.ShowType;

/**
 * 打开页面的参数
 */
public class FormModel {

    private final String formId;
    private final String formName;
    private final String formType;
    private final boolean needCallBack;
    /**
     * The map is stored as given, not copied, so the caller's later changes show through
     * getCustomParam.
     */
    private final Map<String, Object> customParam;
    /**
     * Null until setShowType is called, since the constructor leaves it unset.
     */
    private ShowType showType;

    public FormModel(String formId, String formName, String formType, boolean needCallBack, Map<String, Object> customParam) {
        this.formId = formId;
        this.formName = formName;
        this.formType = formType;
        this.needCallBack = needCallBack;
        this.customParam = customParam;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public String getFormType() {
        return formType;
    }

    public boolean isNeedCallBack() {
        return needCallBack;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
