/*
 * Asks the push-tracking service for the target bills of a trip request bill, and treats a plain
 * or card-grid trip reimbursement bill as already reimbursed. In that case it shows a tip with the
 * bill number and returns true.
 */
package kd.fi.er.business.utils;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 单据关联关系
 */
public class BillRelateUtils {

    /**
     * 出差申请单是否已关联差旅报销单（含卡片网格式）；已关联时提示
     */
    public static boolean existReimburse(DynamicObject reqBill, IFormView view) {
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(reqBill.getDataEntityType().getName(),
            new Long[]{reqBill.getLong("id")});
        // Target bills of any other entity type do not block.
        if (targetBills.containsKey("er_tripreimbursebill") || targetBills.containsKey("er_tripreimburse_cardgrid")) {
            view.showTipNotification(ResManager.loadKDString("出差申请单%s已关联差旅报销单，不能再次报销。", "BillRelateUtils_0",
                "fi-er-business", reqBill.getString("billno")));
            return true;
        }
        return false;
    }
}
