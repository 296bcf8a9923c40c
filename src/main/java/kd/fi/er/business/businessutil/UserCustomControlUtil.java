package kd.fi.er.business.businessutil;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;

/**
 * 移动端选人控件
 */
public class UserCustomControlUtil {

    /** The form that picks users by org; it returns a JSON array of {id: user, dptId: the chosen post's department}. */
    private static final String ORG_USER_FORM = "er_orguser_select_mb";

    /**
     * 按组织选人页面：公司 companyId 下的人员，多选或单选，已选的人员与默认组织（orgId，0 为不定）带入；关闭时回调 callBack。
     */
    public static FormShowParameter buildOrgUserFormShowParameter(Long companyId, boolean multiSelect, List<Long> selectedUserIds, Long orgId,
            CloseCallBack callBack) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(ORG_USER_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCustomParam("companyId", companyId);
        parameter.setCustomParam("multiSelect", multiSelect);
        parameter.setCustomParam("selectedUserIds", selectedUserIds);
        parameter.setCustomParam("orgId", orgId);
        parameter.setCloseCallBack(callBack);
        return parameter;
    }
}
