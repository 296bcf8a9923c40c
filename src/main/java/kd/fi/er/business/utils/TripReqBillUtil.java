/*
 * Reads a form's metadata items from FormMetadataCache and checks whether one of them has a given
 * key.
 */
package kd.fi.er.business.utils;

import java.util.List;

import kd.bos.form.FormMetadataCache;
import kd.bos.metadata.form.ControlAp;

/**
 * 出差申请单元数据
 */
public class TripReqBillUtil {

    /** 单据表单的元数据项（字段和控件） */
    public static List<ControlAp<?>> getMetaItems(String formId) {
        return FormMetadataCache.getItems(formId);
    }

    /** 元数据项中是否有该标识的字段或控件 */
    public static Boolean judgeIsExistProp(List<ControlAp<?>> items, String key) {
        for (ControlAp<?> item : items) {
            // Keys match ignoring case; an empty item list gives FALSE.
            if (key.equalsIgnoreCase(item.getKey())) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
