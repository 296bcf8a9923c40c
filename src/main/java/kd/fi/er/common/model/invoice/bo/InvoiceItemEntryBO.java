/*
 * Plain mutable holder for one item line about to be written to the invoice item entry, carrying
 * the line's rate, tax, untaxed amount, price, quantity, unit, specification, goods code and name.
 * invoiceEntryBO points back to the invoice it belongs to, so the lines of one invoice share a
 * single InvoiceEntryBO. An id set on that invoice after import is then seen from every one of its
 * lines. The accessors only get and set.
 */
package kd.fi.er.common.model.invoice.bo;

import java.math.BigDecimal;

/**
 * 待写入发票明细分录（invoiceitementry）的一行明细
 */
public class InvoiceItemEntryBO {

    /** 所属发票 */
    private InvoiceEntryBO invoiceEntryBO;
    /**
     * Rate of this single line, unlike InvoiceEntryBO's taxRate, which is zero when the lines'
     * rates differ.
     */
    private BigDecimal invoiceItemTaxRate;
    private String goodsCode;
    /**
     * Tax of this line; the spelling of the name carries into its getter and setter.
     */
    private BigDecimal invoiceItemTaxAmout;
    /** 不含税金额 */
    private BigDecimal excludeAmount;
    private BigDecimal unitPrice;
    private String unit;
    private String specModel;
    /**
     * Quantity as BigDecimal, so fractions are kept.
     */
    private BigDecimal num;
    private String goodsName;

    /**
     * Returns the shared parent object itself, not a copy.
     */
    public InvoiceEntryBO getInvoiceEntryBO() {
        return invoiceEntryBO;
    }

    /**
     * Only this side of the link is set; the invoice keeps no list of its lines.
     */
    public void setInvoiceEntryBO(InvoiceEntryBO invoiceEntryBO) {
        this.invoiceEntryBO = invoiceEntryBO;
    }

    public BigDecimal getInvoiceItemTaxRate() {
        return invoiceItemTaxRate;
    }

    public void setInvoiceItemTaxRate(BigDecimal invoiceItemTaxRate) {
        this.invoiceItemTaxRate = invoiceItemTaxRate;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public BigDecimal getInvoiceItemTaxAmout() {
        return invoiceItemTaxAmout;
    }

    public void setInvoiceItemTaxAmout(BigDecimal invoiceItemTaxAmout) {
        this.invoiceItemTaxAmout = invoiceItemTaxAmout;
    }

    public BigDecimal getExcludeAmount() {
        return excludeAmount;
    }

    public void setExcludeAmount(BigDecimal excludeAmount) {
        this.excludeAmount = excludeAmount;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }
}
