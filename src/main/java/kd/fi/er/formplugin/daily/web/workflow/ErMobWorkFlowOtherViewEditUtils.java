package kd.fi.er.formplugin.daily.web.workflow;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 审批中编辑（移动端）
 */
public class ErMobWorkFlowOtherViewEditUtils {

    /** A bill opened from an approval task passes the task on (custom param "taskId") to the page it opens. */
    public static void setWorkFlowParams(Map<String, Object> param, IFormView view) {
        Object taskId = view.getFormShowParameter().getCustomParam("taskId");
        if (taskId != null) {
            param.put("taskId", taskId);
        }
    }
}
