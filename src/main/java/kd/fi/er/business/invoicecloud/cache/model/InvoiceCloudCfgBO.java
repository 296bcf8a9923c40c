/*
 * Immutable pair of a company's invoicing organization id and tax registration number in the
 * invoice cloud, set once by the constructor.
 */
package kd.fi.er.business.invoicecloud.cache.model;

/**
 * 公司的发票云配置：发票云中的开票组织与企业税号
 */
public class InvoiceCloudCfgBO {

    private final Long invoiceOrgId;
    private final String taxRegnum;

    public InvoiceCloudCfgBO(Long invoiceOrgId, String taxRegnum) {
        this.invoiceOrgId = invoiceOrgId;
        this.taxRegnum = taxRegnum;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public String getTaxRegnum() {
        return taxRegnum;
    }
}
