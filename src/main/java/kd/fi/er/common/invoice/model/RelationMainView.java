/*
 * InvoiceUtils2.getInvoiceRelation uses it to pick which side's link map is read.
 */
package kd.fi.er.common.invoice.model;

/**
 * 查询发票关联关系时的主视角：从费用看发票，或从发票看费用
 */
public enum RelationMainView {
    VIEW_EXPENSE,
    VIEW_INVOICE
}
