package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    /** 行程报销金额 tripamount、核定金额 tripappamount：其费用明细 entryamount、entryappamount 之和 */
    public static void updateTripEntryAmountNew(DynamicObject tripEntry) {
        DynamicObjectCollection details = tripEntry.getDynamicObjectCollection("entryentity");
        tripEntry.set("tripamount", AmountUtils.getEntryAmount(details, "entryamount"));
        tripEntry.set("tripappamount", AmountUtils.getEntryAmount(details, "entryappamount"));
    }
}
