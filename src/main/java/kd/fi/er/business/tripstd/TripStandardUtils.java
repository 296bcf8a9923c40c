/*
 * Computes travel-standard values for each detail row of a trip. getStandard picks the
 * best-matching er_tripstandard row, countedDays and the high-season filter give the day counts,
 * getControlAmt prices those days, and getRate converts between currencies. refreshRow runs these
 * in order and writes each result into the model, so later steps read values that earlier steps
 * just set. getBalanceDistance separately sums the year's distance over this bill and the
 * applicant's other bills. Rows are addressed by rowIndex within the trip at tripIndex.
 */
package kd.fi.er.business.tripstd;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅标准的计算。标准是 er_tripstandard 记录：公司 company、费用项目 expenseitem、出差地区 triparea
 * （空为所有地区）、职级 level（空为所有职级，对应申请人 bos_user 的 triplevel）、币别 currency、
 * 每天标准 amount、旺季每天标准 highamount（为 0 时同 amount）、年度里程 distance。
 * 明细行（行程 tripentry 下的 entryentity）取与其费用项目、行程地区、申请人职级最具体匹配的标准。
 */
public class TripStandardUtils {

    private static final String STANDARD = "er_tripstandard";
    /** 计入已用里程的其他报销单状态：已提交及以后 */
    private static final List<String> USED_STATUS = Arrays.asList("B", "C", "E", "F", "G");

    /** 公司是否启用差旅标准（参数 isopentripstd） */
    public static boolean isOpenTripStand(Long companyId) {
        // The parameter counts as on for "1" or "true" in any case; null or anything else counts
        // as off.
        Object value = ErCommonUtils.getEMParameter(companyId, "isopentripstd");
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    private static DynamicObject trip(IDataModel model, int tripIndex) {
        return model.getEntryEntity("tripentry").get(tripIndex);
    }

    private static DynamicObject detail(IDataModel model, int rowIndex, int tripIndex) {
        return trip(model, tripIndex).getDynamicObjectCollection("entryentity").get(rowIndex);
    }

    /** 行程下的明细行数 */
    public static int getDetailCount(IDataModel model, int tripIndex) {
        return trip(model, tripIndex).getDynamicObjectCollection("entryentity").size();
    }

    /** 明细行适用的标准（查询行：triparea, level, currency, amount, highamount, distance），没有时为 null */
    public static DynamicObject getStandard(IDataModel model, int rowIndex, int tripIndex) {
        // Without an expense item no standard applies, and no query runs.
        Long item = ErCommonUtils.getPk(detail(model, rowIndex, tripIndex).get("expenseitem"));
        if (item == null) {
            return null;
        }
        Long area = ErCommonUtils.getPk(trip(model, tripIndex).get("tripentryarea"));
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        // An applicant without a triplevel matches only standards whose level is blank.
        String level = applier == null ? null : applier.getString("triplevel");
        DynamicObject best = null;
        int bestScore = -1;
        for (DynamicObject std : QueryServiceHelper.query(STANDARD, "id,triparea,level,currency,amount,highamount,distance", new QFilter[]{
            new QFilter("company", "=", ErCommonUtils.getPk(model.getValue("company"))), new QFilter("expenseitem", "=", item)})) {
            Long stdArea = ErCommonUtils.getPk(std.get("triparea"));
            // An empty area may read as null or 0, so both mean all areas.
            boolean anyArea = stdArea == null || stdArea == 0L;
            boolean anyLevel = StringUtils.isBlank(std.getString("level"));
            // A standard is kept only if each dimension it sets equals the row's value; unset
            // dimensions match anything.
            if ((!anyArea && !stdArea.equals(area)) || (!anyLevel && !std.getString("level").equals(level))) {
                continue;
            }
            // Area outweighs level: area only scores 2, level only 1, both 3, neither 0. Example:
            // for a row in area A with level L, (A, any level) scores 2 and (any area, L) scores
            // 1, so the area standard wins.
            int score = (anyArea ? 0 : 2) + (anyLevel ? 0 : 1);
            // The comparison is strictly greater, so among equal scores the first row returned by
            // the query wins.
            if (score > bestScore) {
                best = std;
                bestScore = score;
            }
        }
        return best;
    }

    /** 明细行的标准币别：标准的币别，没有标准时为单据币别 */
    public static Long getStdCurrency(IDataModel model, int rowIndex, int tripIndex) {
        DynamicObject std = getStandard(model, rowIndex, tripIndex);
        Long currency = std == null ? null : ErCommonUtils.getPk(std.get("currency"));
        // No standard, or a standard without a currency, falls back to the bill currency.
        return currency != null ? currency : ErCommonUtils.getPk(model.getValue("currency"));
    }

    /**
     * 明细行按行程日期计的日子：补助类项目（属性 1）含首尾两天，其他（住宿）按晚计；开启行程日期管控时，
     * 补助从与上一行程结束日相同的开始日的次日起计。
     */
    private static List<LocalDate> countedDays(IDataModel model, int rowIndex, int tripIndex) {
        List<LocalDate> days = new ArrayList<>();
        DynamicObject trip = trip(model, tripIndex);
        Date start = trip.getDate("startdate");
        Date end = trip.getDate("enddate");
        // Missing trip dates give no days, so both standard and high-season days become 0.
        if (start == null || end == null) {
            return days;
        }
        DynamicObject item = detail(model, rowIndex, tripIndex).getDynamicObject("expenseitem");
        boolean subsidy = item != null && "1".equals(item.getString("attribute"));
        LocalDate first = toLocalDate(start);
        // Example: for a trip from the 1st to the 3rd, a subsidy item (attribute 1) counts the 1st
        // to the 3rd, 3 days. Any other item counts the nights of the 1st and 2nd, 2 days.
        LocalDate last = subsidy ? toLocalDate(end) : toLocalDate(end).minusDays(1);
        // Applies only to later trips. If this trip starts on the day the previous trip ended, the
        // subsidy starts a day later, so the shared day is not counted for both trips.
        if (subsidy && tripIndex > 0 && SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(model.getValue("company")))) {
            Date previousEnd = trip(model, tripIndex - 1).getDate("enddate");
            if (previousEnd != null && toLocalDate(previousEnd).equals(first)) {
                first = first.plusDays(1);
            }
        }
        // A last day before the first day, such as a same-day trip for a night-based item or an
        // end date before the start date, leaves the list empty.
        for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
            days.add(day);
        }
        return days;
    }

    private static LocalDate toLocalDate(Date date) {
        // Converts in the JVM default time zone.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** 明细行的标准天数 */
    public static BigDecimal getStdDay(IDataModel model, int rowIndex, int tripIndex) {
        return BigDecimal.valueOf(countedDays(model, rowIndex, tripIndex).size());
    }

    /** 明细行的旺季天数：计入的日子中落在行程地区旺季（highseasonstart 至 highseasonend）的天数 */
    public static BigDecimal getHighSeasonDay(IDataModel model, int rowIndex, int tripIndex) {
        DynamicObject area = trip(model, tripIndex).getDynamicObject("tripentryarea");
        Date seasonStart = area == null ? null : area.getDate("highseasonstart");
        Date seasonEnd = area == null ? null : area.getDate("highseasonend");
        // Without both season bounds on the area, there are no high-season days.
        if (seasonStart == null || seasonEnd == null) {
            return BigDecimal.ZERO;
        }
        long count = countedDays(model, rowIndex, tripIndex).stream()
            .filter(day -> !day.isBefore(toLocalDate(seasonStart)) && !day.isAfter(toLocalDate(seasonEnd))).count();
        return BigDecimal.valueOf(count);
    }

    /**
     * 明细行的标准金额（标准币别，每人）：每天标准 ×（天数 − 旺季天数）+ 旺季每天标准 × 旺季天数，
     * 天数为明细行的 caldaycount、highseasondaycount；天数为 0 时为一次的标准；没有标准时为 0。
     */
    public static BigDecimal getControlAmt(IDataModel model, int rowIndex, int tripIndex) {
        DynamicObject std = getStandard(model, rowIndex, tripIndex);
        if (std == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject detail = detail(model, rowIndex, tripIndex);
        BigDecimal amount = std.getBigDecimal("amount");
        // Any non-positive highamount, not only 0, falls back to amount.
        BigDecimal highAmount = std.getBigDecimal("highamount").signum() > 0 ? std.getBigDecimal("highamount") : amount;
        // The day counts are read from the detail row, not recomputed, so caldaycount and
        // highseasondaycount must be set first, as refreshRow does.
        BigDecimal days = detail.getBigDecimal("caldaycount");
        // Zero or negative days yield one day's standard.
        if (days.signum() <= 0) {
            return amount.setScale(2, RoundingMode.HALF_UP);
        }
        // High-season days are capped at the total so normal days never go negative. Example:
        // amount 300, highamount 450, 4 days with 1 high-season day give 300×3 + 450×1 = 1350.00.
        BigDecimal highDays = detail.getBigDecimal("highseasondaycount").min(days);
        return amount.multiply(days.subtract(highDays)).add(highAmount.multiply(highDays)).setScale(2, RoundingMode.HALF_UP);
    }

    /** 两个币别之间的汇率（汇率表），同币别为 1，没有时为 null */
    public static BigDecimal getRate(Object fromCurrency, Object toCurrency) {
        Long from = ErCommonUtils.getPk(fromCurrency);
        Long to = ErCommonUtils.getPk(toCurrency);
        if (from == null || to == null) {
            return null;
        }
        // Null when either currency is missing; otherwise the system-parameter rate lookup
        // decides.
        return CommonServiceHelper.getExchangeRateFromSysParams(from, to, null, null, null, 0);
    }

    /** 金额 × 汇率，保留两位小数 */
    public static BigDecimal multiply(BigDecimal amount, BigDecimal rate) {
        // HALF_UP to two places, so 10.005 becomes 10.01.
        return amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 明细行的剩余里程：标准的年度里程减去申请人本年已用的里程（本单同项目的明细，及其已提交的其他差旅报销单），
     * 年度按行程结束日期（没有时为开始日期、今天）；标准没有里程时为 null。
     */
    public static BigDecimal getBalanceDistance(IDataModel model, int rowIndex, int tripIndex) {
        DynamicObject std = getStandard(model, rowIndex, tripIndex);
        // No standard, or a non-positive yearly distance, means there is no limit to track.
        if (std == null || std.getBigDecimal("distance").signum() <= 0) {
            return null;
        }
        Long item = ErCommonUtils.getPk(detail(model, rowIndex, tripIndex).get("expenseitem"));
        int year = tripYear(trip(model, tripIndex));
        // This bill is read from the in-memory entity, so unsaved edits count.
        BigDecimal used = usedDistance(model.getDataEntity(), item, year);
        Long billId = ErCommonUtils.getPk(model.getDataEntity().getPkValue());
        // Other bills of the same entity type and applicant whose status is in USED_STATUS. The
        // current bill is excluded by id, and a bill without a pk uses 0 for that filter.
        DynamicObject[] others = BusinessDataServiceHelper.load(model.getDataEntityType().getName(), "id,tripentry", new QFilter[]{
            new QFilter("applier", "=", ErCommonUtils.getPk(model.getValue("applier"))), new QFilter("billstatus", "in", USED_STATUS),
            new QFilter("id", "!=", billId == null ? 0L : billId)});
        for (DynamicObject other : others) {
            used = used.add(usedDistance(other, item, year));
        }
        // The result can go negative. Example: a yearly distance of 1000, 300 on this bill and 800
        // on other bills give −100.
        return std.getBigDecimal("distance").subtract(used);
    }

    private static BigDecimal usedDistance(DynamicObject bill, Long item, int year) {
        BigDecimal used = BigDecimal.ZERO;
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            // The year comes from each trip's own end date, so a trip's distance counts in the
            // year the trip ends.
            if (tripYear(trip) != year) {
                continue;
            }
            for (DynamicObject detail : trip.getDynamicObjectCollection("entryentity")) {
                // Rows match by expense item only, so every detail of that item adds its distance,
                // whatever standard it fell under.
                if (item.equals(ErCommonUtils.getPk(detail.get("expenseitem")))) {
                    used = used.add(detail.getBigDecimal("distance"));
                }
            }
        }
        return used;
    }

    private static int tripYear(DynamicObject trip) {
        Date date = trip.getDate("enddate") != null ? trip.getDate("enddate") : trip.getDate("startdate");
        // A trip with no dates counts in the current year.
        return date != null ? toLocalDate(date).getYear() : LocalDate.now().getYear();
    }

    /**
     * 重算明细行的全部标准值：标准币别（币种管控配置为 "1" 时取明细币别）、标准天数、旺季天数、标准金额、
     * 标准汇率（标准币别到单据币别）、原币到标准币别的汇率、本位币标准金额、标准币别的申请金额
     */
    public static void refreshRow(IDataModel model, int rowIndex, int tripIndex) {
        DynamicObject detail = detail(model, rowIndex, tripIndex);
        Object entryCurrency = detail.get("entrycurrency");
        // With TravelCurrencyControl set to "1" and a detail currency present, that currency
        // replaces the standard's; otherwise getStdCurrency decides.
        Object stdCurrency = "1".equals(ErStdConfig.get("TravelCurrencyControl")) && entryCurrency != null
            ? ErCommonUtils.getPk(entryCurrency) : getStdCurrency(model, rowIndex, tripIndex);
        model.setValue("stdentrycurrency", stdCurrency, rowIndex, tripIndex);
        // The day counts are written before controlamt is computed because getControlAmt reads
        // them back from the row.
        model.setValue("caldaycount", getStdDay(model, rowIndex, tripIndex), rowIndex, tripIndex);
        model.setValue("highseasondaycount", getHighSeasonDay(model, rowIndex, tripIndex), rowIndex, tripIndex);
        model.setValue("controlamt", getControlAmt(model, rowIndex, tripIndex), rowIndex, tripIndex);
        // A missing rate leaves the earlier stdexchangerate on the row, and the lines below use
        // whatever value is there.
        BigDecimal stdRate = getRate(stdCurrency, model.getValue("currency"));
        if (stdRate != null) {
            model.setValue("stdexchangerate", stdRate, rowIndex, tripIndex);
        }
        BigDecimal oriRate = getRate(entryCurrency, stdCurrency);
        if (oriRate != null) {
            model.setValue("oristdexchangerate", oriRate, rowIndex, tripIndex);
        }
        // controlamt and both rates are read back from the detail row, so they are the values just
        // set or the ones kept.
        model.setValue("curcontrolamt", multiply(detail.getBigDecimal("controlamt"), detail.getBigDecimal("stdexchangerate")), rowIndex, tripIndex);
        model.setValue("entryappamountstd", multiply(detail.getBigDecimal("orientryappamount"), detail.getBigDecimal("oristdexchangerate")),
            rowIndex, tripIndex);
    }
}
