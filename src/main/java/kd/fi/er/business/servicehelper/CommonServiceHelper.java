/*
 * Holds stateless helpers for expense bills. They read the current user and company, set field
 * visibility from bill status or org parameters, convert between currencies through the bd_exrate
 * table, count trip, lodging and subsidy days, and clear trip write-off links. The map-returning
 * getExchangeRateFromSysParams picks an org and passes the work to the rate-returning overload.
 * The three day counters share daysBetween, which compares calendar dates in the system time zone.
 * tripReimburseDelWriteOffApply changes the current trip row while it deletes details, then sets
 * it back.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;

/**
 * 费用公共服务
 */
public class CommonServiceHelper {

    /** 完整的费用核算应用（其他入口为员工自助等轻应用） */
    private static final String FULL_APP_ID = "er";

    public static boolean isFullApp(String appId) {
        // The comparison ignores case, so "ER" also counts as the full app; a null appId returns
        // false.
        return FULL_APP_ID.equalsIgnoreCase(appId);
    }

    public static Long getCurrentUserID() {
        // Converts the request context's user id into a Long.
        return Long.valueOf(RequestContext.get().getUserId());
    }

    /** The company of the user's main org, or null when the user has no org or it has no company. */
    public static Long getCompanyIdByUserId(Long userId) {
        long mainOrgId = UserServiceHelper.getUserMainOrgId(userId);
        // A main org id of 0 is treated as "no main org".
        if (mainOrgId == 0L) {
            return null;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(mainOrgId);
        // The company map's "id" is cast to Long.
        return company == null ? null : (Long) company.get("id");
    }

    /**
     * 单据的费用承担方式："1" 单据级，"2" 明细级，"3" 混合。取单据上记录的值，未记录时按申请人公司的参数
     */
    public static String getBillCostOrgShowType(IFormView view) {
        IDataModel model = view.getModel();
        // If the form lacks the field, this reads null instead of failing, and the code falls
        // through to the company parameter.
        Object showType = model.getProperty("expensesassumeshowtypes") == null ? null : model.getValue("expensesassumeshowtypes");
        // An empty stored value counts as not recorded.
        if (showType != null && !showType.toString().isEmpty()) {
            return showType.toString();
        }
        return String.valueOf(ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(model.getValue("company"))));
    }

    /**
     * The rate that converts an amount in the source currency into the target currency, from the
     * rate table (bd_exrate rows: cur, orgcur, excval; the reverse pair gives the inverse rate):
     * 1 for the same currency, null when the table has no rate for the pair.
     */
    public static BigDecimal getExchangeRateFromSysParams(Long sourceCurrencyId, Long targetCurrencyId, Long orgId,
            IDataModel model, Object date, int scene) {
        // When both currencies are the same, the method returns 1 without a query. A null source
        // currency skips this shortcut.
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        // The direct pair (cur = source, orgcur = target) is tried first.
        DynamicObject rate = QueryServiceHelper.queryOne("bd_exrate", "excval", new QFilter[]{
                new QFilter("cur", "=", sourceCurrencyId), new QFilter("orgcur", "=", targetCurrencyId)});
        if (rate != null) {
            return rate.getBigDecimal("excval");
        }
        DynamicObject reverse = QueryServiceHelper.queryOne("bd_exrate", "excval", new QFilter[]{
                new QFilter("cur", "=", targetCurrencyId), new QFilter("orgcur", "=", sourceCurrencyId)});
        // A stored reverse rate of zero is skipped, so the division below never divides by zero.
        if (reverse != null && reverse.getBigDecimal("excval").signum() != 0) {
            // For example, a reverse rate of 7 gives 1/7 rounded half-up to ten places:
            // 0.1428571429.
            return BigDecimal.ONE.divide(reverse.getBigDecimal("excval"), 10, RoundingMode.HALF_UP);
        }
        return null;
    }

    /** The unsubmit button shows only on a submitted bill (status B) whose applier is the current user. */
    public static void setUnsubmitToVisible(IDataModel model, IFormView view, String key) {
        boolean submitted = "B".equals(model.getValue("billstatus"));
        // Any status other than B hides the button. The current user id must also equal the
        // applier's primary key.
        view.setVisible(submitted && Long.valueOf(RequestContext.get().getCurrUserId()).equals(ErCommonUtils.getPk(model.getValue("applier"))), key);
    }

    /** Whether the form was opened from a business scene (custom param "scene"), where the applier is fixed. */
    public static boolean isSCENE(IFormView view) {
        Object scene = view.getFormShowParameter().getCustomParam("scene");
        // An empty string counts as no scene.
        return scene != null && !scene.toString().isEmpty();
    }

    /** 住宿天数：结束日期减开始日期的天数，日期不全时为 0 */
    public static BigDecimal getLiveDaysByDate(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return BigDecimal.ZERO;
        }
        // For example, Jan 1 to Jan 3 gives 2 nights. An end date before the start is clamped to
        // 0.
        return BigDecimal.valueOf(Math.max(0L, daysBetween(startDate, endDate)));
    }

    /** 补助天数：开始、结束日期都计入的天数，日期不全时为 0 */
    public static BigDecimal getSubsidyDaysByDate(Date startDate, Date endDate, Long companyId) {
        if (startDate == null || endDate == null) {
            return BigDecimal.ZERO;
        }
        // For example, Jan 1 to Jan 3 gives 3 days. An end date one day before the start gives -1
        // + 1 = 0, and earlier end dates are clamped to 0.
        return BigDecimal.valueOf(Math.max(0L, daysBetween(startDate, endDate) + 1));
    }

    /**
     * 未报销的出差申请单：数据权限范围内审核通过（E）且没有关联差旅报销单的出差申请单
     */
    public static QFilter getNoReimburseFilter(QFilter dataPermissionFilter) {
        // This collects the approved request bills that already have a reimbursement downstream,
        // so they can be excluded.
        List<Long> reimbursedIds = new ArrayList<>();
        QFilter audited = new QFilter("billstatus", "=", "E");
        for (DynamicObject reqBill : QueryServiceHelper.query("er_tripreqbill", "id", new QFilter[]{audited, dataPermissionFilter})) {
            // The tracker is asked once for each approved request bill, so the cost grows with the
            // number of bills.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill", new Long[]{reqBill.getLong("id")});
            // A downstream bill of either reimbursement type counts as reimbursed.
            if (targetBills.containsKey("er_tripreimbursebill") || targetBills.containsKey("er_tripreimburse_cardgrid")) {
                reimbursedIds.add(reqBill.getLong("id"));
            }
        }
        // The status, the excluded ids and the permission filter are combined into one filter for
        // the caller's list query.
        QFilter noReimburse = new QFilter("billstatus", "=", "E").and(new QFilter("id", "not in", reimbursedIds));
        return noReimburse.and(dataPermissionFilter);
    }

    private static long daysBetween(Date startDate, Date endDate) {
        // Both dates are turned into local dates in the system time zone, so time of day does not
        // change the count.
        LocalDate start = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate end = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return ChronoUnit.DAYS.between(start, end);
    }

    /**
     * The rate and quote type that convert an amount of the source currency into the target
     * currency for a bill of the company and cost company: {"exchangeRate": the rate of the rate
     * table for the cost company (the company when it has none), null when the table has none;
     * "quoteType": "0", as the table's rates are direct quotes}.
     */
    public static Map<String, Object> getExchangeRateFromSysParams(Long companyId, Long costCompanyId, Long sourceCurrencyId,
            Long targetCurrencyId, DynamicObject bill, Object date, int scene) {
        // The cost company takes precedence; the company is used only when there is no cost
        // company.
        Long orgId = costCompanyId != null ? costCompanyId : companyId;
        Map<String, Object> result = new HashMap<>(2);
        // The model argument is passed as null because the rate lookup needs only the currency
        // ids.
        result.put("exchangeRate", getExchangeRateFromSysParams(sourceCurrencyId, targetCurrencyId, orgId, null, date, scene));
        result.put("quoteType", "0");
        return result;
    }

    /** 途经地（行程 mulwayto、明细 trip2mulwayto）只在公司参数 mulwayto 为 "1" 时显示。 */
    public static void setMulWayToVisible(IDataModel model, IFormView view) {
        Object mulWayTo = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company")), "mulwayto");
        // String.valueOf lets either the text "1" or the number 1 turn the fields on.
        view.setVisible("1".equals(String.valueOf(mulWayTo)), "mulwayto", "trip2mulwayto");
    }

    /** 单据是否在共享服务中心（应用 ssc）中打开。 */
    public static boolean isSSC(IFormView view) {
        return "ssc".equalsIgnoreCase(view.getFormShowParameter().getAppId());
    }

    /** 进项税抵扣（可抵扣税额 deductibletax、抵扣 offset）只在费用承担公司（未填时为公司）是一般纳税人时显示。 */
    public static void getDeductibleTaxShowType(IDataModel model, IFormView view) {
        // Whether the fields show is decided from the bill's whole data entity.
        view.setVisible(InvoiceOffsetUtils.deductibleOfTaxPayer(model.getDataEntity()), "deductibletax", "offset");
    }

    /** 用户（bos_user，含任职 entryentity.dpt），没有时为 null。 */
    public static DynamicObject getUser(Long userId) {
        return BusinessDataServiceHelper.loadSingle(userId, "bos_user");
    }

    /** 行程天数：开始到结束日期的天数（首尾都计）；只有一个日期时为 1 天，都没有时为 0。 */
    public static Long calcDays(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            // With exactly one date the trip counts as 1 day.
            return startDate == null && endDate == null ? 0L : 1L;
        }
        // Both ends are counted, so the same start and end date gives 1.
        return daysBetween(startDate, endDate) + 1;
    }

    /**
     * 删除关联申请行时：从这些申请单带来的费用明细（行程核销关系 writeofftriprelate 记下的明细 expenseid）随之删除，
     * 其核销关系行也删除。
     */
    public static void tripReimburseDelWriteOffApply(IDataModel model, IFormView view, int[] rowIndexs) {
        // Bills without the relation entry are left unchanged.
        if (model.getProperty("writeofftriprelate") == null) {
            return;
        }
        Set<Long> applyRowIds = new HashSet<>();
        for (int row : rowIndexs) {
            // All apply-row ids are collected before anything is deleted, so the given indexes
            // stay valid while they are read.
            applyRowIds.add(ErCommonUtils.getPk(model.getEntryRowEntity("writeoffapply", row).getPkValue()));
        }
        Set<Long> detailIds = new HashSet<>();
        List<Integer> relateRows = new ArrayList<>();
        DynamicObjectCollection relates = model.getEntryEntity("writeofftriprelate");
        for (int i = 0; i < relates.size(); i++) {
            // A relation row links an apply row (writeoffentryid) to an expense detail
            // (expenseid). Its index is kept so it can be deleted later.
            if (applyRowIds.contains(relates.get(i).getLong("writeoffentryid"))) {
                detailIds.add(relates.get(i).getLong("expenseid"));
                relateRows.add(i);
            }
        }
        // The current trip row is saved so it can be restored after the loop below moves it.
        int current = model.getEntryCurrentRowIndex("tripentry");
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            // Every trip row's detail entry is searched, since the linked details can sit under
            // any trip.
            DynamicObjectCollection details = model.getEntryRowEntity("tripentry", i).getDynamicObjectCollection("entryentity");
            List<Integer> rows = new ArrayList<>();
            for (int j = 0; j < details.size(); j++) {
                if (detailIds.contains(ErCommonUtils.getPk(details.get(j).getPkValue()))) {
                    rows.add(j);
                }
            }
            if (!rows.isEmpty()) {
                // entryentity is a sub-entry of tripentry, so its rows are deleted under the
                // current trip row. That makes setting the current row first necessary.
                model.setEntryCurrentRowIndex("tripentry", i);
                model.deleteEntryRows("entryentity", rows.stream().mapToInt(Integer::intValue).toArray());
            }
        }
        // The relation rows are deleted only after the details, in one call, using the indexes
        // gathered earlier.
        model.setEntryCurrentRowIndex("tripentry", current);
        model.deleteEntryRows("writeofftriprelate", relateRows.stream().mapToInt(Integer::intValue).toArray());
        // The trip entry is redrawn so the deleted details disappear from the form.
        view.updateView("tripentry");
    }
}
