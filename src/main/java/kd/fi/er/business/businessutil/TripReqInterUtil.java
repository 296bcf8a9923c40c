/*
 * Static helpers for trip requests. One looks up downstream bills through the bill-flow tracker to
 * build a blocking message. One recomputes the header amount after trips are cancelled or
 * restored. One compares the business type.
 */
package kd.fi.er.business.businessutil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 出差申请单（移动端行程卡片）：下游单据、行程取消后的表头、业务类型
 */
public class TripReqInterUtil {

    /** 申请单已有下游单据时的提示（列出下游单据编号），没有时为空串。 */
    public static String existDownBill(String entityName, Long billId) {
        // findTargetBills maps each downstream entity name to the ids of bills pushed from this
        // request.
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{billId});
        List<String> billNos = new ArrayList<>();
        targets.forEach((entity, ids) -> {
            // Runs one query per downstream entity type, collecting bill numbers in the map's
            // iteration order.
            for (DynamicObject bill : QueryServiceHelper.query(entity, "billno", new QFilter[]{new QFilter("id", "in", ids)})) {
                billNos.add(bill.getString("billno"));
            }
        });
        // An empty string means there is no downstream bill, so callers can test the result with
        // isEmpty.
        return billNos.isEmpty() ? "" : ResManager.loadKDString("出差申请单已有下游单据%s，不能取消或恢复行程。", "TripReqInterUtil_0",
                "fi-er-business", String.join("、", billNos));
    }

    /** 行程取消或恢复后：申请金额 amount 为未取消行程（tripcancel 不为 "1"）的明细金额之和。 */
    public static void setHeadFieldsByChangeBILL(DynamicObject bill) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            // Any tripcancel value other than "1", including null, counts the trip as active and
            // adds its details.
            if (!"1".equals(trip.getString("tripcancel"))) {
                amount = amount.add(AmountUtils.getEntryAmount(trip.getDynamicObjectCollection("entryentity"), "entryamount"));
            }
        }
        bill.set("amount", amount);
    }

    /** 申请单的业务类型（biztype，"2" 为变更）是否为给定的。 */
    public static boolean matchTripReqBiztype(DynamicObject bill, String bizType) {
        return bizType.equals(bill.getString("biztype"));
    }
}
