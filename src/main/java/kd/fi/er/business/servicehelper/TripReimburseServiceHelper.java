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
}
