package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 进项税抵扣
 */
public class InvoiceOffsetUtils {

    /**
     * 单据的费用承担公司（未填时为公司）是否一般纳税人（bos_org taxpayertype "1"），一般纳税人可抵扣进项税
     */
    public static boolean deductibleOfTaxPayer(DynamicObject bill) {
        DynamicObject org = bill.getDataEntityType().getProperty("costcompany") != null ? bill.getDynamicObject("costcompany") : null;
        if (org == null) {
            org = bill.getDynamicObject("company");
        }
        return org != null && "1".equals(org.getString("taxpayertype"));
    }
}
