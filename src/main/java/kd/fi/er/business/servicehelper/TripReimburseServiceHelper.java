/*
 * Recomputes the trip amounts and the bill head totals of a trip reimbursement bill from its
 * expense detail rows, writing them in place on the given object.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 差旅报销单服务
 */
public class TripReimburseServiceHelper {

    /**
     * 行程金额与表头金额：各行程的 tripamount、tripappamount 为其费用明细本位币金额 entryamount、核定金额 entryappamount 之和，
     * 表头报销金额 amount、核定金额 approveamount 为各行程之和
     */
    public static void updateBillHeadAmount(DynamicObject bill) {
        // Both totals start at zero, so a bill with no trip rows ends with amount and
        // approveamount of 0.
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal approveAmount = BigDecimal.ZERO;
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            trip.set("tripamount", AmountUtils.getEntryAmount(trip.getDynamicObjectCollection("entryentity"), "entryamount"));
            trip.set("tripappamount", AmountUtils.getEntryAmount(trip.getDynamicObjectCollection("entryentity"), "entryappamount"));
            // The head sums read back the values just set, so the head always equals the sum of
            // the trips; for example, trips of 100 and 50 give amount 150.
            amount = amount.add(trip.getBigDecimal("tripamount"));
            approveAmount = approveAmount.add(trip.getBigDecimal("tripappamount"));
        }
        bill.set("amount", amount);
        bill.set("approveamount", approveAmount);
    }
}
