/*
 * Finds travel orders of five order entities that no saved reimbursement bill references yet,
 * either by order id or by trip request, and builds a warning that lists the unused orders of each
 * trip request. Every query path goes through queryNotReimbursedOrders. That method loads each
 * order entity with the given filter and company, then drops orders whose number appears in any of
 * three reimbursement bill fields.
 */
package kd.fi.er.business.trip.dailybiz;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 未报销的差旅订单（机票、火车票、酒店、用车、用餐订单）：没有已保存的报销单引用其订单号
 */
public class TripNotReimbursedOrderUtil {

    /**
     * The order entities are searched in this sequence, and results are appended in the same
     * sequence.
     */
    private static final String[] ORDER_ENTITIES = {"er_planebill", "er_trainbill", "er_hotelbill", "er_vehiclebill", "er_mealbill"};

    /** 报销单及其记订单号的字段：日常、卡片式差旅报销单的订单分录，差旅报销单的费用明细 */
    private static final String[][] REIMBURSE_BILLS = {{"er_dailyreimbursebill", "orderentry.ordernumber"},
        {"er_tripreimburse_cardgrid", "orderentry.ordernumber"}, {"er_tripreimbursebill", "tripentry.entryentity.ordernum"}};

    /**
     * 按订单ID查询未报销的订单
     *
     * @param orderIds  订单ID
     * @param companyId 公司，0 为不限
     * @param isTrip    调用方是否差旅报销单（两类报销单取同一范围的订单）
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByOrderId(Collection<Long> orderIds, Long companyId, boolean isTrip) {
        // isTrip does not change the query.
        return queryNotReimbursedOrders(new QFilter("id", "in", orderIds), companyId);
    }

    /**
     * 关联出差申请单（单据ID或单号）的未报销订单
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByReq(List<Long> reqBillIds, List<String> reqBillNos, Long companyId) {
        // An order matches on either the request id or the request number.
        return queryNotReimbursedOrders(new QFilter("reqbillid", "in", reqBillIds).or(new QFilter("reqbillno", "in", reqBillNos)), companyId);
    }

    /**
     * 出差申请单下还未使用（未报销）的订单提示；没有时为空串
     */
    public static String getNotUsedOrderWarningStrByReq(List<Object> reqBills) {
        // Each request adds its own message, and a request without unused orders adds nothing, so
        // the result is an empty string when no request has unused orders.
        StringBuilder warning = new StringBuilder();
        for (Object reqBill : reqBills) {
            DynamicObject bill = (DynamicObject) reqBill;
            List<String> orderNums = new ArrayList<>();
            // No company limit applies here because null is passed. Each request costs one load
            // per order entity plus existence checks for every loaded order.
            for (DynamicObject order : queryNotReimbursedOrdersByReq(Collections.singletonList(bill.getLong("id")),
                    Collections.singletonList(bill.getString("billno")), null)) {
                orderNums.add(order.getString("ordernum"));
            }
            if (!orderNums.isEmpty()) {
                warning.append(ResManager.loadKDString("出差申请单%1$s存在未使用的订单：%2$s，请先处理订单。",
                    "TripNotReimbursedOrderUtil_0", "fi-er-business", bill.getString("billno"), String.join("、", orderNums)));
            }
        }
        return warning.toString();
    }

    /**
     * 满足条件的未报销订单
     *
     * @param companyId 公司，null 或 0 为不限
     */
    public static List<DynamicObject> queryNotReimbursedOrders(QFilter filter, Long companyId) {
        List<DynamicObject> orders = new ArrayList<>();
        for (String entity : ORDER_ENTITIES) {
            // A null or 0 company puts null into the filter array instead of a company condition.
            QFilter company = companyId == null || companyId == 0L ? null : new QFilter("company", "=", companyId);
            for (DynamicObject order : BusinessDataServiceHelper.load(entity, "id", new QFilter[]{filter, company})) {
                if (!isReimbursed(order.getString("ordernum"))) {
                    orders.add(order);
                }
            }
        }
        return orders;
    }

    private static boolean isReimbursed(String orderNum) {
        for (String[] bill : REIMBURSE_BILLS) {
            // The check stops at the first bill type that references the number, and it matches on
            // the number alone, not on the order entity.
            if (QueryServiceHelper.exists(bill[0], new QFilter[]{new QFilter(bill[1], "=", orderNum)})) {
                return true;
            }
        }
        return false;
    }
}
