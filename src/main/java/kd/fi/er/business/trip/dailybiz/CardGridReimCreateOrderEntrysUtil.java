/*
 * Writes a group of travel orders into one expense detail row of a card-style trip reimbursement
 * bill and logs each order as a row of the bill's order entry. initOrderEntrys skips orders that
 * are already logged and adds the new ones to the detail's original amount. It then takes the
 * currency, rate, expense item and settlement type from the first order, converts the amounts and
 * appends to the order-number tag. addOrderEntry writes each order row and adds month-settled
 * amounts to the bill head; the trip reimbursement helper in this package also calls it directly.
 */
package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 卡片式差旅报销单的订单：同币别、同业务类型的一组订单汇成行程的一行费用明细，每个订单在订单分录（orderentry）记一行
 */
public class CardGridReimCreateOrderEntrysUtil {

    /**
     * 把一组订单（同币别、同业务类型）记入费用明细行：已在订单分录中的订单号跳过（都已记入时明细不变）；明细的原币报销（核定）金额加上这些订单的金额，
     * 币别取订单币别、汇率为订单币别到单据币别的汇率，费用项目未填时取业务类型（operationtype）包含该类型的公司可用差旅费用项目，
     * 订单号记入 ordernums_tag（逗号分隔），订单的出行人加入明细出差人；月结订单（settlementtype "2"）的金额计入单据的
     * 月结金额 monthsettleamount。每个订单在订单分录加一行（订单号、业务类型、订单来源、结算方式、挂账金额 accordertotalamount——
     * 月结订单为其金额、其它为 0，bindDetail 时关联明细行）。
     *
     * @param bill       报销单
     * @param tripEntry  行程
     * @param detail     写入的费用明细行
     * @param orderEntry 订单分录
     * @param orders     一组订单
     * @param bindDetail 订单行是否关联到明细行（entryentityid）
     */
    public static void initOrderEntrys(DynamicObject bill, DynamicObject tripEntry, DynamicObject detail, DynamicObjectCollection orderEntry,
            List<DynamicObject> orders, boolean bindDetail, Object extParam1, Object extParam2) {
        // The detail needs a real id before addOrderEntry runs, because bound order rows store
        // that id in entryentityid.
        if (detail.getLong("id") == 0L) {
            detail.set("id", DBServiceHelper.genGlobalLongId());
        }
        Long companyId = ErCommonUtils.getPk(bill.get("company"));
        Long headCurrencyId = ErCommonUtils.getPk(bill.get("currency"));
        // Collects only the order numbers added in this call; they feed the tag and the early
        // return.
        List<String> added = new ArrayList<>();
        // The sum starts from the detail's existing original amount, so repeated calls accumulate:
        // 100 already there plus orders of 30 and 20 gives 150.
        BigDecimal oriAmount = detail.getBigDecimal("orientryamount");
        for (DynamicObject order : orders) {
            String orderNum = order.getString("ordernum");
            // Duplicates are checked against the whole order entry, so an order that is already
            // logged for another detail row is also skipped.
            if (orderEntry.stream().anyMatch(e -> orderNum.equals(e.getString("ordernumber")))) {
                continue;
            }
            addOrderEntry(bill, detail, orderEntry, order, bindDetail);
            added.add(orderNum);
            oriAmount = oriAmount.add(order.getBigDecimal("amount"));
            Long travelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(order);
            DynamicObjectCollection travelers = detail.getDynamicObjectCollection("trip2travelers");
            // A traveler who is already in the detail's traveler list is not added again.
            if (travelerId != null && travelers.stream().noneMatch(t -> travelerId.equals(ErCommonUtils.getPk(t.get("fbasedataid_id"))))) {
                travelers.addNew().set("fbasedataid_id", travelerId);
            }
        }
        // When every order was already logged, the detail's amounts, currency, tag and item stay
        // untouched.
        if (added.isEmpty()) {
            return;
        }
        // The currency, settlement type and expense item all come from the first order of the
        // list, even when that order was skipped as a duplicate.
        DynamicObject first = orders.get(0);
        // An expense item that is already on the detail is kept. Otherwise the first trip item
        // whose operationtype contains the order's type is used, and if none is found the item
        // stays empty.
        if (detail.get("expenseitem") == null) {
            List<DynamicObject> items = CoreBaseBillServiceHelper.loadTripItems(new QFilter[]{
                new QFilter("operationtype", "like", "%" + first.getString("operationtype") + "%"),
                BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId)});
            if (!items.isEmpty()) {
                detail.set("expenseitem_id", items.get(0).getPkValue());
            }
        }
        Long currencyId = ErCommonUtils.getPk(first.get("currency"));
        currencyId = currencyId == null ? headCurrencyId : currencyId;
        BigDecimal rate = CommonServiceHelper.getExchangeRateFromSysParams(currencyId, headCurrencyId, companyId, null, null, 0);
        // A missing rate falls back to 1, which makes the local amounts equal the original
        // amounts.
        rate = rate == null ? BigDecimal.ONE : rate;
        int precision = AmountUtils.getPrecision(bill.getDynamicObject("currency"));
        detail.set("entrycurrency_id", currencyId);
        detail.set("exchangerate", rate);
        detail.set("detailquotetype", "0");
        detail.set("orientryamount", oriAmount);
        detail.set("orientryappamount", oriAmount);
        // The local amounts are recomputed from the whole accumulated original amount, not added
        // to the old values, using the rate and the precision of the bill currency.
        detail.set("entryamount", AmountUtils.getCurrencyAmount(oriAmount, rate, precision, "0"));
        detail.set("entryappamount", AmountUtils.getCurrencyAmount(oriAmount, rate, precision, "0"));
        String tag = detail.getString("ordernums_tag");
        // New numbers are appended to any existing tag with commas: tag A1 plus the added B2 and
        // B3 becomes A1,B2,B3, while a blank tag gives just B2,B3.
        detail.set("ordernums_tag", (tag == null || tag.trim().isEmpty() ? "" : tag.trim() + ",") + String.join(",", added));
        detail.set("settlementtype", first.getString("settlementtype"));
    }

    /**
     * 订单在订单分录加一行（订单号、业务类型、订单来源、结算方式、挂账金额 accordertotalamount——月结订单为其金额、其它为 0，
     * bindDetail 时关联明细行 entryentityid）；月结订单（settlementtype "2"）的金额计入单据的月结金额 monthsettleamount。
     */
    static void addOrderEntry(DynamicObject bill, DynamicObject detail, DynamicObjectCollection orderEntry, DynamicObject order,
            boolean bindDetail) {
        // Only month-settled orders (settlementtype 2) carry their amount into accordertotalamount
        // and into the bill's monthsettleamount; other orders record 0 and leave the head alone.
        BigDecimal amount = order.getBigDecimal("amount");
        DynamicObject orderRow = orderEntry.addNew();
        // seq is the new size of the collection, which is the 1-based position of the appended
        // row.
        orderRow.set("seq", orderEntry.size());
        orderRow.set("ordernumber", order.getString("ordernum"));
        orderRow.set("operationtype", order.getString("operationtype"));
        orderRow.set("orderformid", order.getDataEntityType().getName());
        orderRow.set("settlementtype", order.getString("settlementtype"));
        orderRow.set("accordertotalamount", "2".equals(order.getString("settlementtype")) ? amount : BigDecimal.ZERO);
        if (bindDetail) {
            orderRow.set("entryentityid", detail.getLong("id"));
        }
        if ("2".equals(order.getString("settlementtype"))) {
            // Each month-settled order adds to the head total; for example, an order of 80 raises
            // 200 to 280.
            bill.set("monthsettleamount", bill.getBigDecimal("monthsettleamount").add(amount));
        }
    }
}
