/*
 * Points a print operation at the bill entity's print templates by passing the view's entity id as
 * printformid.
 */
package kd.fi.er.business.businessutil;

import kd.bos.form.operate.FormOperate;

/**
 * 打印
 */
public class PrintUtil {

    /** 打印（预览）按单据实体的打印模板：操作参数 printformid 为单据实体（移动端与电脑端表单共用打印模板）。 */
    public static void setPrintOpParamter(FormOperate operate) {
        operate.getOption().setVariableValue("printformid", operate.getView().getEntityId());
    }
}
