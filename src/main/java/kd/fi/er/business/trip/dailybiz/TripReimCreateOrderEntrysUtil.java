/*
 * Turns travel orders into expense detail rows under one trip of a trip reimbursement bill, and
 * refreshes those rows from order trip data. The eight-argument initOrderEntrys builds one row per
 * new order with its item, dates, currency, rate and amounts. When the bill has an order entry, it
 * also logs the order through CardGridReimCreateOrderEntrysUtil.addOrderEntry. The ten-argument
 * overload wraps it to flag the new rows. dealOrderBillDetailMsg sets dates and cities from a map,
 * and adjuestExpenseDetailOrder moves order-tagged rows after the manual ones.
 */
package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 差旅报销单的订单费用明细
 */
public class TripReimCreateOrderEntrysUtil {

    /** 订单的出行日期字段（开始、结束）：酒店为入住、离店日期，其它订单为出行日期 */
    private static final Map<String, String[]> ORDER_DATE_FIELDS = Map.of("er_hotelbill", new String[]{"checkindate", "checkoutdate"},
        "er_planebill", new String[]{"takeofftime", "takeofftime"}, "er_trainbill", new String[]{"departtime", "departtime"},
        "er_vehiclebill", new String[]{"usetime", "usetime"}, "er_mealbill", new String[]{"mealtime", "mealtime"});

    /**
     * 每个订单在行程的费用明细（entryentity）中生成一行，已有的订单号不重复生成：费用项目为业务类型
     * （operationtype）包含订单业务类型的差旅费用项目，订单币种（无则单据币种）及其折算汇率，原币金额为订单金额，
     * 开始、结束日期为订单自己的日期（酒店为入住、离店日期，其它为出行日期），出行人在 travelerIds 中时带为行程人；
     * 核定金额同报销金额。单据有订单分录（orderentry）时，订单按卡片式差旅报销单的写法在订单分录记一行，关联其明细。
     *
     * @param bill               差旅报销单
     * @param tripEntry          行程
     * @param travelerIds        带出的出行人
     * @param orders             订单
     * @param isShowInvoiceEntry 单据是否显示发票分录
     */
    public static void initOrderEntrys(DynamicObject bill, DynamicObject tripEntry, Set<Long> travelerIds, List<DynamicObject> orders,
            boolean isShowInvoiceEntry, Object extParam1, Object extParam2, Object extParam3) {
        DynamicObjectCollection details = tripEntry.getDynamicObjectCollection("entryentity");
        Long companyId = ErCommonUtils.getPk(bill.get("company"));
        Long headCurrencyId = ErCommonUtils.getPk(bill.get("currency"));
        for (DynamicObject order : orders) {
            String orderNum = order.getString("ordernum");
            // Duplicates are checked against this trip's rows only, so an order that already sits
            // under another trip still gets a new row here.
            if (details.stream().anyMatch(d -> orderNum.equals(d.getString("ordernum")))) {
                continue;
            }
            DynamicObject detail = details.addNew();
            detail.set("seq", details.size());
            // One item query runs per order: the first item whose operationtype contains the
            // order's type wins, and if none is found the item stays empty.
            List<DynamicObject> items = CoreBaseBillServiceHelper.loadTripItems(new QFilter[]{
                new QFilter("operationtype", "like", "%" + order.getString("operationtype") + "%"),
                BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId)});
            if (!items.isEmpty()) {
                detail.set("expenseitem_id", items.get(0).getPkValue());
            }
            detail.set("ordernum", orderNum);
            detail.set("orderformid", order.getDataEntityType().getName());
            detail.set("settlementtype", order.getString("settlementtype"));
            // The lookup uses the entity name just stored; order entities missing from the map
            // leave the dates unset.
            String[] dateFields = ORDER_DATE_FIELDS.get(detail.getString("orderformid"));
            if (dateFields != null) {
                // No current date is passed, so a short month-day text takes the present year, and
                // unparsable text gives null.
                detail.set("trip2startdate", toDate(order.getString(dateFields[0]), null));
                detail.set("trip2enddate", toDate(order.getString(dateFields[1]), null));
            }
            Long currencyId = ErCommonUtils.getPk(order.get("currency"));
            currencyId = currencyId == null ? headCurrencyId : currencyId;
            BigDecimal rate = CommonServiceHelper.getExchangeRateFromSysParams(currencyId, headCurrencyId, companyId, null, null, 0);
            // A missing rate falls back to 1.
            rate = rate == null ? BigDecimal.ONE : rate;
            detail.set("entrycurrency_id", currencyId);
            detail.set("exchangerate", rate);
            detail.set("orientryamount", order.getBigDecimal("amount"));
            // The local amount is a plain product with no rounding; for example, 100 at rate 6.5
            // gives 650.0.
            detail.set("entryamount", order.getBigDecimal("amount").multiply(rate));
            detail.set("orientryappamount", detail.get("orientryamount"));
            detail.set("entryappamount", detail.get("entryamount"));
            if (bill.getDataEntityType().getProperty("orderentry") != null) {
                // A fresh id is assigned only in this branch, so that the order row's
                // entryentityid can point at this detail.
                detail.set("id", DBServiceHelper.genGlobalLongId());
                CardGridReimCreateOrderEntrysUtil.addOrderEntry(bill, detail, bill.getDynamicObjectCollection("orderentry"), order, true);
            }
            Long travelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(order);
            // An order traveler who is not in travelerIds is not added to the row.
            if (travelerId != null && travelerIds.contains(travelerId)) {
                DynamicObject traveler = detail.getDynamicObjectCollection("trip2travelers").addNew();
                traveler.set("fbasedataid_id", travelerId);
            }
        }
    }

    /**
     * 按订单的行程信息刷新费用明细：出发、到达城市（按城市名称），开始、结束日期（"yyyy-MM-dd..."，酒店为
     * "MM-dd"，年份取明细原日期的年份）。
     *
     * @param paramMap orderFormId, sourceCity, targetCity, startDate, endDate
     * @param entry    费用明细
     */
    public static void dealOrderBillDetailMsg(Map<String, String> paramMap, DynamicObject entry) {
        // Each value is written only when it parses or resolves, so missing or bad input keeps the
        // current value.
        Date startDate = toDate(paramMap.get("startDate"), entry.getDate("trip2startdate"));
        if (startDate != null) {
            entry.set("trip2startdate", startDate);
        }
        Date endDate = toDate(paramMap.get("endDate"), entry.getDate("trip2enddate"));
        if (endDate != null) {
            entry.set("trip2enddate", endDate);
        }
        // Cities are matched in bd_admindivision by exact trimmed name; a blank name or no match
        // keeps the current city.
        Long fromCityId = getCityId(paramMap.get("sourceCity"));
        if (fromCityId != null) {
            entry.set("trip2from_id", fromCityId);
        }
        Long toCityId = getCityId(paramMap.get("targetCity"));
        if (toCityId != null) {
            entry.set("trip2to_id", toCityId);
        }
    }

    private static Long getCityId(String cityName) {
        if (cityName == null || cityName.trim().isEmpty()) {
            return null;
        }
        DynamicObject city = QueryServiceHelper.queryOne("bd_admindivision", "id", new QFilter[]{new QFilter("name", "=", cityName.trim())});
        return city == null ? null : city.getLong("id");
    }

    /**
     * Text shorter than 5 characters gives null. Text shorter than 10 is read as MM-dd and gets
     * the year of current, or of today when current is null, so MM-dd with a current date in year
     * Y becomes Y-MM-dd. Longer text keeps only its first 10 characters, which drops any time
     * part.
     */
    private static Date toDate(String text, Date current) {
        if (text == null || text.trim().length() < 5) {
            return null;
        }
        String day = text.trim();
        if (day.length() < 10) {
            Calendar calendar = Calendar.getInstance();
            if (current != null) {
                calendar.setTime(current);
            }
            day = calendar.get(Calendar.YEAR) + "-" + day.substring(0, 5);
        }
        try {
            // A new SimpleDateFormat is created on each call; it is lenient by default, so an
            // out-of-range day rolls over instead of failing.
            return new SimpleDateFormat("yyyy-MM-dd").parse(day.substring(0, 10));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 同 8 个参数的 initOrderEntrys，新生成的明细行记上是否引用差旅订单（pulltravelorder）。
     *
     * @param pullTravelOrder 新明细行是否引用差旅订单（其出差人取订单出行人）
     * @param formId          报销单表单
     */
    public static void initOrderEntrys(DynamicObject bill, DynamicObject tripEntry, Set<Long> travelerIds, List<DynamicObject> orders,
            boolean isShowInvoiceEntry, boolean pullTravelOrder, Object extParam1, Object extParam2, String formId, Object extParam3) {
        DynamicObjectCollection details = tripEntry.getDynamicObjectCollection("entryentity");
        // The rows past the old size are the ones the inner call appended.
        int before = details.size();
        initOrderEntrys(bill, tripEntry, travelerIds, orders, isShowInvoiceEntry, extParam1, extParam2, extParam3);
        for (int i = before; i < details.size(); i++) {
            details.get(i).set("pulltravelorder", pullTravelOrder);
        }
    }

    /** 调整费用明细的顺序：手工录入的明细在前，记有订单的明细（ordernums_tag）随后，各自保持原来的先后；序号 seq 重排。 */
    public static void adjuestExpenseDetailOrder(DynamicObjectCollection details) {
        List<DynamicObject> sorted = new ArrayList<>(details);
        // List.sort is stable and false sorts before true, so untagged rows come first and each
        // group keeps its original order.
        sorted.sort(Comparator.comparing(d -> d.getString("ordernums_tag") != null && !d.getString("ordernums_tag").trim().isEmpty()));
        // The collection is cleared and refilled with the same row objects in the new order.
        details.clear();
        details.addAll(sorted);
        // seq is renumbered from 1 to match the new positions.
        for (int i = 0; i < details.size(); i++) {
            details.get(i).set("seq", i + 1);
        }
    }
}
