package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 差旅报销单服务
 */
public class TripReimburseServiceHelper {

    /** 表头报销金额 amount：各行程费用明细本位币金额 entryamount 之和 */
    public static void updateBillHeadAmount(DynamicObject bill) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            amount = amount.add(AmountUtils.getEntryAmount(trip.getDynamicObjectCollection("entryentity"), "entryamount"));
        }
        bill.set("amount", amount);
    }
}
