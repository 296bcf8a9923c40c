package kd.fi.er.business.trip.dailybiz;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 未报销的差旅订单（机票、火车票、酒店、用车、用餐订单；isreimbursed 为否）
 */
public class TripNotReimbursedOrderUtil {

    private static final String[] ORDER_ENTITIES = {"er_planebill", "er_trainbill", "er_hotelbill", "er_vehiclebill", "er_mealbill"};

    /**
     * 按订单ID查询未报销的订单
     *
     * @param orderIds  订单ID
     * @param companyId 公司，0 为不限
     * @param isTrip    调用方是否差旅报销单（两类报销单取同一范围的订单）
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByOrderId(Collection<Long> orderIds, Long companyId, boolean isTrip) {
        return queryOrders(new QFilter("id", "in", orderIds), companyId);
    }

    /**
     * 关联出差申请单（单据ID或单号）的未报销订单
     */
    public static List<DynamicObject> queryNotReimbursedOrdersByReq(List<Long> reqBillIds, List<String> reqBillNos, Long companyId) {
        return queryOrders(new QFilter("reqbillid", "in", reqBillIds).or(new QFilter("reqbillno", "in", reqBillNos)), companyId);
    }

    /**
     * 出差申请单下还未使用（未报销）的订单提示；没有时为空串
     */
    public static String getNotUsedOrderWarningStrByReq(List<Object> reqBills) {
        StringBuilder warning = new StringBuilder();
        for (Object reqBill : reqBills) {
            DynamicObject bill = (DynamicObject) reqBill;
            List<String> orderNums = new ArrayList<>();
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

    private static List<DynamicObject> queryOrders(QFilter filter, Long companyId) {
        List<DynamicObject> orders = new ArrayList<>();
        for (String entity : ORDER_ENTITIES) {
            QFilter notReimbursed = new QFilter("isreimbursed", "!=", Boolean.TRUE);
            QFilter company = companyId == null || companyId == 0L ? null : new QFilter("company", "=", companyId);
            for (DynamicObject order : BusinessDataServiceHelper.load(entity, "id", new QFilter[]{filter, notReimbursed, company})) {
                orders.add(order);
            }
        }
        return orders;
    }
}
