package kd.fi.er.formplugin.util;

import java.util.EventObject;

import kd.bos.form.IFormView;

/**
 * 表单操作判断
 */
public class FormOperateUtil {

    /** Whether the form of the event was opened as a copy (custom param iscopy). */
    public static boolean isCopyOperate(EventObject e) {
        if (!(e.getSource() instanceof IFormView)) {
            return false;
        }
        Object isCopy = ((IFormView) e.getSource()).getFormShowParameter().getCustomParam("iscopy");
        return Boolean.parseBoolean(String.valueOf(isCopy));
    }
}
