/*
 * Reads a company's enabled invoice cloud configuration and answers questions about it: whether it
 * is enabled, which invoice org and tax number it uses, the expected invoice title, whether
 * non-deductible tax counts as tax, and a bill's invoice currency. Every public method except
 * getInvoiceCurrency goes through enabledConfig, so each call runs its own query, and a missing or
 * disabled row gives null or false. getInvoiceCurrency runs its own query for the currency field
 * under the same org and enable filters.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 公司的发票云配置，读自 er_invoicecloudcfg：org（公司）、enable、invoiceorg（发票云开票组织，
 * 空为公司本身）、taxregnum（企业税号）、companyname（发票抬头，空为公司名称；集团可用 "A=B"
 * 列出多个）、nonoffsetimporttaxamount（不可抵扣的税额也计入税额）。未配置或未启用的公司视为未启用发票云。
 */
public class KingdeeInvoiceCloudConfig {

    private static final String ENTITY = "er_invoicecloudcfg";

    /**
     * A null company id returns null without querying; otherwise it returns the org's row with the
     * enable flag set to true, reading only the fields the getters use.
     */
    private static DynamicObject enabledConfig(Long companyId) {
        if (companyId == null) {
            return null;
        }
        return QueryServiceHelper.queryOne(ENTITY, "org,invoiceorg,taxregnum,companyname,nonoffsetimporttaxamount",
                new QFilter[]{new QFilter("org", "=", companyId), new QFilter("enable", "=", Boolean.TRUE)});
    }

    public static boolean isEnabled(Long companyId) {
        return enabledConfig(companyId) != null;
    }

    /** The company's config, or null when the company has not enabled the invoice cloud. */
    public static InvoiceCloudCfgBO getConfig(Long companyId) {
        DynamicObject config = enabledConfig(companyId);
        if (config == null) {
            return null;
        }
        // An invoice org id of 0 means none is set, so the company itself is used: invoiceorg 0
        // with companyId 100 gives a config for org 100.
        long invoiceOrgId = config.getLong("invoiceorg");
        return new InvoiceCloudCfgBO(invoiceOrgId == 0L ? companyId : invoiceOrgId, config.getString("taxregnum"));
    }

    public static boolean isNonOffsetImportTaxAmount(Long companyId) {
        DynamicObject config = enabledConfig(companyId);
        return config != null && config.getBoolean("nonoffsetimporttaxamount");
    }

    /** 发票抬头应为的企业名称：配置的名称，未配置时为公司名称；未启用时为 null */
    public static String getCompanyNameBy(Long companyId) {
        DynamicObject config = enabledConfig(companyId);
        if (config == null) {
            return null;
        }
        if (StringUtils.isNotBlank(config.getString("companyname"))) {
            return config.getString("companyname");
        }
        // With no configured title, the name comes from bos_org; if that org row is absent, the
        // result is null.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", companyId)});
        return org == null ? null : org.getString("name");
    }

    /** 企业税号；未启用发票云时为 null */
    public static String getTaxRegNum(Long companyId) {
        DynamicObject config = enabledConfig(companyId);
        return config == null ? null : config.getString("taxregnum");
    }

    /** 发票币别：费用承担公司（未填时为公司）发票云配置的 invoicecurrency，未配置时为单据币别。 */
    public static Long getInvoiceCurrency(DynamicObject bill) {
        // The cost-bearing company wins over the bill's company. With neither set, the id stays
        // null and no query runs.
        Long companyId = bill.getDynamicObject("costcompany") != null ? (Long) bill.getDynamicObject("costcompany").getPkValue()
                : bill.getDynamicObject("company") == null ? null : (Long) bill.getDynamicObject("company").getPkValue();
        DynamicObject config = companyId == null ? null : QueryServiceHelper.queryOne(ENTITY, "invoicecurrency",
                new QFilter[]{new QFilter("org", "=", companyId), new QFilter("enable", "=", Boolean.TRUE)});
        // A currency of 0 means none is configured, so the bill's own currency is used. For
        // example, invoicecurrency 0 with bill currency 7 returns 7.
        long currencyId = config == null ? 0L : config.getLong("invoicecurrency");
        if (currencyId != 0L) {
            return currencyId;
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        return currency == null ? null : (Long) currency.getPkValue();
    }
}
