package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 差旅报销单服务
 */
public class TripReimburseServiceHelper {

    /** 表头报销金额 amount：各行程费用明细本位币金额 entryamount 之和 */
    public static void updateBillHeadAmount(DynamicObject bill) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            for (DynamicObject detail : trip.getDynamicObjectCollection("entryentity")) {
                amount = amount.add(detail.getBigDecimal("entryamount"));
            }
        }
        bill.set("amount", amount);
    }

    /** 行程报销金额 tripamount、核定金额 tripappamount：其费用明细 entryamount、entryappamount 之和 */
    public static void updateTripEntryAmountNew(DynamicObject tripEntry) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal approveAmount = BigDecimal.ZERO;
        for (DynamicObject detail : tripEntry.getDynamicObjectCollection("entryentity")) {
            amount = amount.add(detail.getBigDecimal("entryamount"));
            approveAmount = approveAmount.add(detail.getBigDecimal("entryappamount"));
        }
        tripEntry.set("tripamount", amount);
        tripEntry.set("tripappamount", approveAmount);
    }
}
