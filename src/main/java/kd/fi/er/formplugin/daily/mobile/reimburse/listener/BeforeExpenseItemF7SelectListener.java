/*
 * Filters the expense item picker by the cost dept of the row being edited. The caller supplies
 * the key of the dept field, so one class serves entries whose dept fields have different keys.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 费用项目 F7：只列出启用的、适用于当前行承担部门的费用项目
 */
public class BeforeExpenseItemF7SelectListener implements BeforeF7SelectListener {

    private final IFormView view;
    private final String entityName;
    private final String deptKey;

    public BeforeExpenseItemF7SelectListener(IFormView view, String entityName, String deptKey) {
        this.view = view;
        this.entityName = entityName;
        this.deptKey = deptKey;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The row comes from the event, so each row is filtered by its own dept, and
        // ExpenseItemServiceHelper builds the filter from it.
        Long deptId = ErCommonUtils.getPk(view.getModel().getValue(deptKey, evt.getRow()));
        evt.addCustomQFilter(ExpenseItemServiceHelper.getExpenseItemFilter(deptId));
    }
}
