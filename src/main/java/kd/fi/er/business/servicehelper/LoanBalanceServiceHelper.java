package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 借款余额
 */
public class LoanBalanceServiceHelper {

    /** The applier's unpaid loans in the currency: the balanceamount of their audited daily loan bills (status E). */
    public static BigDecimal getPersonalLoanBalance(Long applierId, Long currencyId) {
        return AmountUtils.getEntryAmount(QueryServiceHelper.query("er_dailyloanbill", "balanceamount", new QFilter[]{
                new QFilter("applier", "=", applierId), new QFilter("currency", "=", currencyId),
                new QFilter("billstatus", "=", "E")}), "balanceamount");
    }
}
