/*
 * Builds the checks that a public-expense bill uses when it pulls in source bills. One method
 * turns a company parameter into a source-bill filter. The other asks the BOTP tracker for
 * downstream repayment bills and then checks their status. The two methods share no state, so each
 * call reads the parameter or tracker again.
 */
package kd.fi.er.business.pub;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 对公单据引单公共方法
 */
public class PublicUpBillUtil {

    /** 在途的还款单状态 */
    private static final String ONWAY_REPAY_STATUS = "A,B,C,D,E";

    /**
     * 对公报销引单范围（申请人所属单位的参数 publicupbillrange）对应的源单过滤条件：
     * "1" 费用承担公司一致，"2" 申请人一致，"3" 申请人所属单位一致，"4" 申请人与费用承担公司都一致；其他不限制，为 null。
     * costCompanyField 为源单上费用承担公司的字段。
     */
    public static QFilter getPublicUpBillQfilter(Long applierId, Long companyId, Long costCompanyId, String costCompanyField) {
        // The range comes from companyId, the applier's company, not the cost company. For
        // example, range "4" with applier 10 and cost company 20 gives applier = 10 and
        // costCompanyField = 20. Only the exact texts "1" to "4" match; any other value, null
        // included, returns null, so the caller adds no limit.
        String range = SystemParamterUtil.getPublicupbillrange(companyId);
        if ("1".equals(range)) {
            return new QFilter(costCompanyField, "=", costCompanyId);
        }
        if ("2".equals(range)) {
            return new QFilter("applier", "=", applierId);
        }
        if ("3".equals(range)) {
            return new QFilter("company", "=", companyId);
        }
        if ("4".equals(range)) {
            return new QFilter("applier", "=", applierId).and(costCompanyField, "=", costCompanyId);
        }
        return null;
    }

    /** 单据（所选行）下游是否有在途（暂存至审核通过）的还款单 */
    public static boolean hasDownOnwayRepayBills(String entity, ListSelectedRow row) {
        Long pk = (Long) row.getPrimaryKeyValue();
        // findTargetBills maps each downstream entity to its bill ids, so looking up
        // er_repaymentbill ignores every other downstream type.
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(entity, new Long[]{pk});
        HashSet<Long> repayIds = targets.get("er_repaymentbill");
        // Returning early here skips the database query when there are no ids to put in the "in"
        // list.
        if (repayIds == null || repayIds.isEmpty()) {
            return false;
        }
        // The result is true as soon as any one linked repayment has one of the listed statuses.
        return QueryServiceHelper.exists("er_repaymentbill", new QFilter[]{new QFilter("id", "in", repayIds),
                new QFilter("billstatus", "in", Arrays.asList(ONWAY_REPAY_STATUS.split(",")))});
    }
}
