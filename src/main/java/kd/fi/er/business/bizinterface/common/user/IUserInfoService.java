package kd.fi.er.business.bizinterface.common.user;

import java.util.Collections;

import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 人员信息：申请人、出差人。
 */
public interface IUserInfoService {

    /** 人员字段（如出差人）只能选单据公司及其下级组织的人员（每次打开时取当时的公司；未填公司时不限）。 */
    default void getF7FilterInfo(IFormView view, String fieldName) {
        BasedataEdit userEdit = view.getControl(fieldName);
        if (userEdit == null) {
            return;
        }
        userEdit.addBeforeF7SelectListener(evt -> {
            Long companyId = ErCommonUtils.getPk(view.getModel().getValue("company"));
            if (companyId != null) {
                evt.addCustomQFilter(new QFilter("entryentity.dpt", "in",
                        OrgUnitServiceHelper.getAllSubordinateOrgs(null, Collections.singletonList(companyId), true)));
            }
        });
    }
}
