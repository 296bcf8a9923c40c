/*
 * Applies a bill setting rule to a form view. One method sets the form caption; the other four
 * walk the rule's entry rows and rename, hide, make required or lock the field that each row
 * names. These four read rows through one private helper, so a null rule changes nothing. The
 * methods are independent of each other and can be called in any order.
 */
package kd.fi.er.business.servicehelper.rule;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据设置规则（er_billsettingrule）应用到表单：标题 title；分录 entryentity 每行一个字段 field，
 * 及其显示名称 fieldname、隐藏 hidden、必录 mustinput、锁定 lock。规则为 null 时不做改变。
 */
public class BillSettingRuleUtil {

    /**
     * A null rule, or a blank or null title, leaves the caption unchanged.
     */
    public static void setFormTitleForPC(DynamicObject rule, IFormView view) {
        if (rule != null && StringUtils.isNotBlank(rule.getString("title"))) {
            view.getFormShowParameter().setCaption(rule.getString("title"));
        }
    }

    /**
     * Rows with a blank fieldname are skipped, so the field keeps its current caption.
     */
    public static void setFieldNameForPC(DynamicObject rule, IFormView view) {
        for (DynamicObject row : rows(rule)) {
            if (StringUtils.isNotBlank(row.getString("fieldname"))) {
                view.updateControlMetadata(row.getString("field"), Collections.singletonMap("caption", row.getString("fieldname")));
            }
        }
    }

    public static void setFieldHidden(DynamicObject rule, IFormView view) {
        for (DynamicObject row : rows(rule)) {
            if (row.getBoolean("hidden")) {
                view.setVisible(false, row.getString("field"));
            }
        }
    }

    /**
     * Controls that are not a FieldEdit, including a control that is missing, are left as they
     * are.
     */
    public static void setFieldMustInput(DynamicObject rule, IFormView view) {
        for (DynamicObject row : rows(rule)) {
            Control control = view.getControl(row.getString("field"));
            if (row.getBoolean("mustinput") && control instanceof FieldEdit) {
                ((FieldEdit) control).setMustInput(true);
            }
        }
    }

    /**
     * This method only ever disables; a row with lock false does not re-enable a field.
     */
    public static void setFieldLock(DynamicObject rule, IFormView view) {
        for (DynamicObject row : rows(rule)) {
            if (row.getBoolean("lock")) {
                view.setEnable(false, row.getString("field"));
            }
        }
    }

    /**
     * A null rule yields an empty list, so the callers can loop without checking for null.
     */
    private static Iterable<DynamicObject> rows(DynamicObject rule) {
        return rule == null ? Collections.emptyList() : rule.getDynamicObjectCollection("entryentity");
    }
}
