/*
 * A data holder for adjusting one expense row: it has no logic or validation. Each reference field
 * stays null, and each of the two booleans stays false, until its setter is called. Because of
 * this, code that reads the model must handle an amount that was never set as null, not as zero.
 * Nothing here keeps the amounts consistent with one another; the code that fills the model is
 * responsible for that.
 */
package kd.fi.er.formplugin.invoicecloud.model;

import java.math.BigDecimal;
import java.util.Map;
import java.util.List;

/**
 * 删除发票后对一行费用（行程）明细的调整：删除的金额，以及剩余发票的税率、抵扣、号码等
 */
public class AdjustItemEntryModel {

    /**
     * Key of the expense (trip) row being adjusted. It is a boxed Long, so an unset key is null,
     * not 0.
     */
    private Long entryId;
    /** 删除的发票金额合计（税额 + 计入费用的金额） */
    private BigDecimal totalAmount;
    /**
     * Tax rate, tax amount and amount excluding tax of the row; nothing in this class derives one
     * from another or from totalAmount.
     */
    private BigDecimal taxRate;
    private BigDecimal taxAmount;
    private BigDecimal excludeTaxAmount;
    /**
     * A boolean flag stored next to deductibleTax; isOffset returns false until setOffset(true) is
     * called.
     */
    private boolean offset;
    private BigDecimal deductibleTax;
    /**
     * Invoice number and invoice code strings, stored exactly as given; the class does no joining,
     * splitting or trimming.
     */
    private String unionInvoiceNo;
    private String unionInvoiceCode;
    /**
     * Maps a string key to a list of strings. setSeatGrade keeps the caller's map reference rather
     * than a copy, so later changes made by the caller are visible here.
     */
    private Map<String, List<String>> seatGrade;
    private BigDecimal airportConstructionFee;
    private Long invoiceTypeId;
    private String invoiceTypeNo;
    private String goodsName;
    private boolean specialType;
    /**
     * Plain string that the model stores and returns unchanged through getItemFrom.
     */
    private String itemFrom;

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public void setExcludeTaxAmount(BigDecimal excludeTaxAmount) {
        this.excludeTaxAmount = excludeTaxAmount;
    }

    public boolean isOffset() {
        return offset;
    }

    public void setOffset(boolean offset) {
        this.offset = offset;
    }

    public BigDecimal getDeductibleTax() {
        return deductibleTax;
    }

    public void setDeductibleTax(BigDecimal deductibleTax) {
        this.deductibleTax = deductibleTax;
    }

    public String getUnionInvoiceNo() {
        return unionInvoiceNo;
    }

    public void setUnionInvoiceNo(String unionInvoiceNo) {
        this.unionInvoiceNo = unionInvoiceNo;
    }

    public String getUnionInvoiceCode() {
        return unionInvoiceCode;
    }

    public void setUnionInvoiceCode(String unionInvoiceCode) {
        this.unionInvoiceCode = unionInvoiceCode;
    }

    public void setSeatGrade(Map<String, List<String>> seatGrade) {
        this.seatGrade = seatGrade;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public void setInvoiceTypeId(Long invoiceTypeId) {
        this.invoiceTypeId = invoiceTypeId;
    }

    public void setInvoiceTypeNo(String invoiceTypeNo) {
        this.invoiceTypeNo = invoiceTypeNo;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public void setSpecialType(boolean specialType) {
        this.specialType = specialType;
    }

    public String getItemFrom() {
        return itemFrom;
    }

    public void setItemFrom(String itemFrom) {
        this.itemFrom = itemFrom;
    }
}
