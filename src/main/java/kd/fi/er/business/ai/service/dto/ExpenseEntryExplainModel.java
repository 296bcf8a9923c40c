/*
 * Describes one expense entry that still needs an expense item, so that a user can recognise it by
 * sequence number, amount and invoice number.
 */
package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;

/**
 * 未填费用项目的费用明细：序号、金额、发票号
 */
public class ExpenseEntryExplainModel {

    /**
     * A primitive int, so an unset sequence reads as 0, while the other two fields read as null.
     */
    private int seq;
    private BigDecimal expenseAmount;
    private String invoiceNoEntry;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public BigDecimal getExpenseAmount() {
        return expenseAmount;
    }

    public void setExpenseAmount(BigDecimal expenseAmount) {
        this.expenseAmount = expenseAmount;
    }

    public String getInvoiceNoEntry() {
        return invoiceNoEntry;
    }

    public void setInvoiceNoEntry(String invoiceNoEntry) {
        this.invoiceNoEntry = invoiceNoEntry;
    }
}
