package kd.fi.er.common.invoice.model.mapping;

/**
 * 单据与发票相关的字段标识：各类报销单上承担公司、公司、费用明细分录及其字段的标识不同，
 * 发票导入、删除和查验按这里的标识读写单据。明细分录为子分录时 parentEntryKey 为其父分录。
 */
public class InvoiceBillMappingType {

    /** 表头费用承担公司 */
    public String costCompanyKey;
    /** 表头公司 */
    public String companyKey;
    /** 费用明细分录 */
    public String entryKey;
    /** 费用明细分录的父分录（明细为子分录时） */
    public String parentEntryKey;
    /** 明细费用项目 */
    public String itemKey;
    /** 费用项目上的可抵扣标识 */
    public String itemOffsetKey;
    /** 明细核定金额 */
    public String approveAmountKey;
    /** 明细报销金额（含税） */
    public String amountKey;
    /** 明细税额 */
    public String taxAmountKey;
    /** 明细税率 */
    public String taxRateKey;
    /** 明细可抵扣税额 */
    public String deductibleTaxKey;
    /** 明细发票号码 */
    public String invoiceNoKey;
    /** 明细发票代码 */
    public String invoiceCodeKey;
    /** 明细是否抵扣 */
    public String offsetKey;
    /** 明细来源 */
    public String itemFromKey;
    /** 明细币别 */
    public String currencyKey;
    /** 明细费用发生日期 */
    public String dateKey;
}
