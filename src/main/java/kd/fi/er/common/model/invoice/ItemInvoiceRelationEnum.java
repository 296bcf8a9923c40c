package kd.fi.er.common.model.invoice;

/**
 * 费用（或行程）明细与发票的对应关系
 */
public enum ItemInvoiceRelationEnum {
    /** 一张发票对应一行费用，且该费用只关联这一张发票 */
    IsOneForOne,
    /** 多张发票对应同一行费用 */
    IsNForOne,
    /** 一张发票分摊到多行费用 */
    IsOneForN
}
