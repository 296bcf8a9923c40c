/*
 * Plain mutable holder for one item line of an invoice as returned by the invoice service: goods,
 * specification, unit, quantity, unit price, untaxed amount, tax rate and tax. The accessors only
 * get and set, so no value is checked or derived here. Every field starts as null, and the amounts
 * are BigDecimal, which keeps them exact.
 */
package kd.fi.er.common.model.invoice;

import java.math.BigDecimal;

/**
 * 发票云返回的一行发票明细
 */
public class InvoiceItemVO {

    private String goodsName;
    /** 税收分类编码 */
    private String goodsCode;
    private String specModel;
    private String unit;
    /**
     * Quantity is a BigDecimal, so fractional quantities are kept as given.
     */
    private BigDecimal num;
    /**
     * Nothing here ties unitPrice, num and detailAmount together; each is stored exactly as it is
     * set.
     */
    private BigDecimal unitPrice;
    /** 不含税金额 */
    private BigDecimal detailAmount;
    /**
     * No scale or unit is fixed for the rate here; it holds whatever the caller sets.
     */
    private BigDecimal taxRate;
    private BigDecimal taxAmount;

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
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
}
