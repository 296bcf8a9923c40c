/*
 * Shows or hides the reimburser fields both for a new bill and each time data is bound to the
 * page, so a loaded bill gets the same visibility as a new one.
 */
package kd.fi.er.formplugin.daily.web;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 多报销人：报销人字段仅在多报销人单据上显示
 */
public class DailyReimburseBillSetReimCtlDeptPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        showReimburser();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showReimburser();
    }

    /** The reimburser fields show only when the bill has several reimbursers (ismultireimburser). */
    private void showReimburser() {
        // A null or false flag hides both fields.
        boolean multi = Boolean.TRUE.equals(getModel().getValue("ismultireimburser"));
        getView().setVisible(multi, "reimburser", "pubreimburser");
    }
}
