/*
 * Plain mutable holder for one invoice about to be written as a row of the invoice entry, carrying
 * the same header data as InvoiceVO but in bill-ready form: the date as a Date, the currency and
 * invoice type as ids, and the check state as a code. It also carries values worked out for the
 * bill (all and single tax rate, deductible flag, first goods name) and, after import, the id of
 * the entry row written. Accessors only get and set, so every rule about these values lives with
 * the callers. Object fields start null and offset starts false.
 */
package kd.fi.er.common.model.invoice.bo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 待写入发票分录（invoiceentry）的一张发票
 */
public class InvoiceEntryBO {

    /** 发票类型编码 */
    private String invoiceType;
    /** 发票类型基础资料 */
    private Long invoiceTypeId;
    /**
     * Code and number stay strings, so leading zeros survive.
     */
    private String invoiceCode;
    private String invoiceNo;
    /**
     * A java.util.Date, which is mutable; the accessors hand over the same instance without
     * copying.
     */
    private Date invoiceDate;
    /** 价税合计 */
    private BigDecimal totalAmount;
    /** 各明细税率，如 6%,13% */
    private String allTaxRate;
    /** 明细税率唯一时为该税率，否则为 0 */
    private BigDecimal taxRate;
    /**
     * No tie to totalAmount or to the item taxes is kept here.
     */
    private BigDecimal taxAmount;
    /**
     * The currency is held as an id here, where InvoiceVO holds a code.
     */
    private Long currencyId;
    private String passengerName;
    private String validateMessage;
    /**
     * Invoice remark text; the underscore in the name is carried into the getter and setter names.
     */
    private String remark_Invoice;
    /**
     * Buyer organisation name and tax number, with no format check.
     */
    private String buyerOrgName;
    private String buyerTaxNo;
    /**
     * The issuer's company name.
     */
    private String makeOutCompanyName;
    /**
     * Serial number that identifies the invoice in the invoice service.
     */
    private String serialNo;
    /**
     * Airport construction and fuel fee for air tickets; null when not set.
     */
    private BigDecimal airportConstructionFee;
    private String seatGrade;
    /** 查验状态，见 CheckStatus */
    private String validateStatus;
    /** 可抵扣（专用发票） */
    private boolean offset;
    /**
     * Stored as plain text, not parsed.
     */
    private String downloadUrl;
    /** 首行明细的商品名称 */
    private String goodsName;
    /** 导入后发票分录行的 id */
    private Long invoiceEntryId;
    /** 来自账单池时为账单池 id */
    private Long billingPoolId;
    /** 账单池的可报销余额 */
    private BigDecimal oriBalanceAmount;

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * Boxed, so it stays null until the type is looked up and set.
     */
    public Long getInvoiceTypeId() {
        return invoiceTypeId;
    }

    public void setInvoiceTypeId(Long invoiceTypeId) {
        this.invoiceTypeId = invoiceTypeId;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * A display string of rates, not parsed back into numbers here.
     */
    public String getAllTaxRate() {
        return allTaxRate;
    }

    public void setAllTaxRate(String allTaxRate) {
        this.allTaxRate = allTaxRate;
    }

    /**
     * When the items carry more than one rate this is zero, so zero alone does not show whether
     * the invoice is untaxed.
     */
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

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getValidateMessage() {
        return validateMessage;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    public String getRemark_Invoice() {
        return remark_Invoice;
    }

    public void setRemark_Invoice(String remark_Invoice) {
        this.remark_Invoice = remark_Invoice;
    }

    public String getBuyerOrgName() {
        return buyerOrgName;
    }

    public void setBuyerOrgName(String buyerOrgName) {
        this.buyerOrgName = buyerOrgName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getMakeOutCompanyName() {
        return makeOutCompanyName;
    }

    public void setMakeOutCompanyName(String makeOutCompanyName) {
        this.makeOutCompanyName = makeOutCompanyName;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    /**
     * Expected to hold a CheckStatus code such as the value returned by CheckStatus.getValue(),
     * though any string is accepted.
     */
    public String getValidateStatus() {
        return validateStatus;
    }

    public void setValidateStatus(String validateStatus) {
        this.validateStatus = validateStatus;
    }

    /**
     * A primitive boolean, so an entry that is never set reads as not deductible.
     */
    public boolean isOffset() {
        return offset;
    }

    public void setOffset(boolean offset) {
        this.offset = offset;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    /**
     * Null until the invoice entry row has been written and its id set back.
     */
    public Long getInvoiceEntryId() {
        return invoiceEntryId;
    }

    public void setInvoiceEntryId(Long invoiceEntryId) {
        this.invoiceEntryId = invoiceEntryId;
    }

    /**
     * Null when the invoice is not from the billing pool.
     */
    public Long getBillingPoolId() {
        return billingPoolId;
    }

    public void setBillingPoolId(Long billingPoolId) {
        this.billingPoolId = billingPoolId;
    }

    public BigDecimal getOriBalanceAmount() {
        return oriBalanceAmount;
    }

    public void setOriBalanceAmount(BigDecimal oriBalanceAmount) {
        this.oriBalanceAmount = oriBalanceAmount;
    }
}
