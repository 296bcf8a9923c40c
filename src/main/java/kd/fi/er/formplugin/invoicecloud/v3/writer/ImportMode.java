package kd.fi.er.formplugin.invoicecloud.v3.writer;

/**
 * 发票导入方式
 */
public enum ImportMode {
    /** 智能导入：按单据的发票导入规则生成费用明细并匹配发票 */
    SMART
}
