/*
 * Shared helpers for mobile bills. One writes the written-off amount into a label, and one builds
 * a list filter on the current user.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

/**
 * 移动端单据公共方法
 */
public class CommonUtilHelper {

    /** The loans written off by the bill (bill currency) on label_writeoff_amount. */
    public static void setWriteOffAmountLable(IDataModel model, IFormView view) {
        // The bill's currency field is passed as the currency of the label's amount.
        CommonViewControlUtil.setAmountToLabel(model, view, "writeoffmoney", "curraccloanamount", "label_writeoff_amount",
                (DynamicObject) model.getValue("currency"));
    }

    /**
     * 移动端列表的特殊数据权限：当前用户作为申请人的单据
     */
    public static QFilter getSpecialDataPermissionFilter(IFormView view, String entityName) {
        // The filter tests only the applier field against the current user id.
        return new QFilter("applier", "=", CommonServiceHelper.getCurrentUserID());
    }
}
