package kd.fi.er.formplugin.daily.mobile.common;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * 移动端单据公共方法
 */
public class CommonUtilHelper {

    /**
     * 移动端列表的特殊数据权限：当前用户作为申请人的单据
     */
    public static QFilter getSpecialDataPermissionFilter(IFormView view, String entityName) {
        return new QFilter("applier", "=", CommonServiceHelper.getCurrentUserID());
    }
}
