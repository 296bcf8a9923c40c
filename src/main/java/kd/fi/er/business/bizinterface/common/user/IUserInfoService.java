/*
 * Default methods for the bill's person fields. They cover a company-bound selection filter on
 * user fields, filling a new bill from a user, applying the applier picker's result to applier and
 * org, and pruning trip travelers when the company changes. The model fields shared across these
 * are applier, org, company and the travelers on each tripentry row.
 */
package kd.fi.er.business.bizinterface.common.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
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
        // The listener reads the company each time the picker opens, not when it is registered, so
        // later company changes still apply.
        userEdit.addBeforeF7SelectListener(evt -> {
            Long companyId = ErCommonUtils.getPk(view.getModel().getValue("company"));
            if (companyId != null) {
                // The filter keeps users whose post rows (entryentity.dpt) fall in the org set
                // built from the company.
                evt.addCustomQFilter(new QFilter("entryentity.dpt", "in",
                        OrgUnitServiceHelper.getAllSubordinateOrgs(null, Collections.singletonList(companyId), true)));
            }
        });
    }

    /**
     * 新单据的申请人信息：申请人、申请部门（用户的主部门）、公司、费用承担部门、公司、币别、业务日期与电话，
     * 作为初始值写入（不触发值变化）。
     */
    default void setUserInfo(IFormView view, Long userId) {
        // Order matters: the data map is built for the user, extensions adjust it, and only then
        // is it written into the model.
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(userId);
        CoreBaseBillServiceHelper.extService(view, billMap);
        CoreBaseBillServiceHelper.initObjByMap(view.getModel(), billMap);
    }

    /**
     * 选择申请人返回（选中的用户，及其任职行）：申请人为该用户，申请部门为所选任职的部门（未选任职时为用户的主部门）。
     */
    default void chooseApplierCloseCallBack(IFormView view, IFormPlugin plugin, ClosedCallBackEvent event) {
        // A cancelled or empty selection changes nothing; only the first selected row is used.
        if (!(event.getReturnData() instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) event.getReturnData()).isEmpty()) {
            return;
        }
        ListSelectedRow row = ((ListSelectedRowCollection) event.getReturnData()).get(0);
        Long userId = ErCommonUtils.getPk(row.getPrimaryKeyValue());
        Long deptId = null;
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        // A post row is matched only when the picker returned one; its department becomes the
        // applier's org.
        if (user != null && row.getEntryPrimaryKeyValue() != null) {
            for (DynamicObject post : user.getDynamicObjectCollection("entryentity")) {
                // If no post row matches, deptId stays null and the user's main org is used below.
                if (ErCommonUtils.getPk(row.getEntryPrimaryKeyValue()).equals(ErCommonUtils.getPk(post.getPkValue()))) {
                    deptId = ErCommonUtils.getPk(post.get("dpt"));
                }
            }
        }
        if (deptId == null) {
            long mainOrg = UserServiceHelper.getUserMainOrgId(userId);
            // A main org id of 0 means none, so org is left as it was rather than set to 0.
            deptId = mainOrg == 0L ? null : mainOrg;
        }
        IDataModel model = view.getModel();
        model.setValue("applier", userId);
        if (deptId != null) {
            model.setValue("org", deptId);
        }
    }

    /** 公司变化：各行程中不属于新公司的出差人去掉，去掉后没有出差人的行程为申请人出差。 */
    default void resetTraveler(IDataModel model, Long companyId) {
        Long applierId = ErCommonUtils.getPk(model.getValue("applier"));
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            DynamicObjectCollection travelers = (DynamicObjectCollection) model.getValue("travelers", i);
            List<Long> kept = new ArrayList<>();
            for (DynamicObject traveler : travelers) {
                Long userId = ErCommonUtils.getPk(traveler.get("fbasedataid_id"));
                // A null company keeps nobody, so every trip falls back to the applier.
                if (companyId != null && companyId.equals(CommonServiceHelper.getCompanyIdByUserId(userId))) {
                    kept.add(userId);
                }
            }
            // Only rows that lost someone are rewritten. Example: travelers A and B with B in
            // another company become A; if both are elsewhere they become the applier, or an empty
            // list when there is no applier.
            if (kept.size() != travelers.size()) {
                if (kept.isEmpty() && applierId != null) {
                    kept.add(applierId);
                }
                model.setValue("travelers", kept.toArray(new Long[0]), i);
            }
        }
    }
}
