/*
 * Logs orders as rows of a daily reimbursement bill's order entry, optionally bound to one expense
 * row, and lists the order numbers bound to a given expense row. initOrderEntrys gives the expense
 * row an id first, so that getAllOrderNumStr can later find its orders through expenseentryid.
 */
package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 日常报销单的订单分录（orderentry）
 */
public class DailyReimCreateOrderEntrysUtil {

    /**
     * 为费用明细行生成订单分录，已有的订单号不重复生成。月结订单（settlementtype "2"）标记费用行
     * isexistmonthly，金额计入单据的月结金额 monthsettleamount。
     *
     * @param bill         报销单
     * @param expenseEntry 费用明细行
     * @param orderEntries 订单分录
     * @param orders       订单
     * @param bindExpense  订单行是否关联到费用明细行（expenseentryid）
     * @param formId       报销单表单
     */
    public static void initOrderEntrys(DynamicObject bill, DynamicObject expenseEntry, DynamicObjectCollection orderEntries,
            List<DynamicObject> orders, boolean bindExpense, Object extParam1, Object extParam2, String formId, Object extParam3) {
        if (expenseEntry.getLong("id") == 0L) {
            expenseEntry.set("id", DBServiceHelper.genGlobalLongId());
        }
        // Existing numbers are captured once before the loop, so two orders with the same number
        // in one call both get rows.
        List<String> existOrderNums = orderEntries.stream().map(e -> e.getString("ordernumber")).collect(Collectors.toList());
        for (DynamicObject order : orders) {
            if (existOrderNums.contains(order.getString("ordernum"))) {
                continue;
            }
            DynamicObject orderEntry = orderEntries.addNew();
            // seq is the 1-based position of the appended row.
            orderEntry.set("seq", orderEntries.size());
            orderEntry.set("ordernumber", order.getString("ordernum"));
            orderEntry.set("orderformid", order.getDataEntityType().getName());
            orderEntry.set("orderamount", order.getBigDecimal("amount"));
            orderEntry.set("settlementtype", order.getString("settlementtype"));
            if (bindExpense) {
                orderEntry.set("expenseentryid", expenseEntry.getLong("id"));
            }
            if ("2".equals(order.getString("settlementtype"))) {
                // Any month-settled order sets the flag on the expense row; nothing here clears
                // it.
                expenseEntry.set("isexistmonthly", Boolean.TRUE);
                BigDecimal monthSettleAmount = bill.getBigDecimal("monthsettleamount");
                // Each month-settled order adds its amount to the head total; for example, 200
                // plus an order of 50 gives 250.
                bill.set("monthsettleamount", monthSettleAmount.add(order.getBigDecimal("amount")));
            }
        }
    }

    /** 费用明细行关联的订单号，逗号分隔 */
    public static String getAllOrderNumStr(DynamicObjectCollection orderEntries, long expenseEntryId) {
        // Numbers follow the row order of the entry; when no row matches the id, the result is an
        // empty string.
        return orderEntries.stream().filter(e -> e.getLong("expenseentryid") == expenseEntryId)
                .map(e -> e.getString("ordernumber")).collect(Collectors.joining(","));
    }
}
