/*
 * Plain mutable holder for one invoice as returned by the invoice service: identifiers, date,
 * amounts, buyer and seller, check result, passenger data for travel tickets, a billing-pool link
 * and the item lines. The accessors only get and set, so nothing is validated or converted, and
 * the date and currency stay raw strings. items starts as an empty ArrayList, so a fresh object
 * never yields null from getItems, but setItems stores whatever it is given, null included.
 */
package kd.fi.er.common.model.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 发票云返回的一张发票（JSON 对象），明细在 items 中
 */
public class InvoiceVO {

    /** 发票云中的发票序列号 */
    private String serialNo;
    /** 发票类型编码 */
    private String invoiceType;
    /**
     * Code and number are kept as strings, so leading zeros survive.
     */
    private String invoiceCode;
    private String invoiceNo;
    /** 开票日期 yyyy-MM-dd */
    private String invoiceDate;
    /** 价税合计 */
    private BigDecimal totalAmount;
    /** 税额 */
    private BigDecimal taxAmount;
    /** 币别编码，为空时为单据本位币 */
    private String currency;
    /**
     * Buyer name and tax number are taken as given, with no format check.
     */
    private String buyerName;
    private String buyerTaxNo;
    /**
     * Seller name only; no seller tax number is held.
     */
    private String salerName;
    /** 发票云查验状态：1 查验通过，2 查验不通过 */
    private String checkStatus;
    /**
     * Free text kept beside checkStatus; nothing here keeps the two consistent.
     */
    private String validateMessage;
    private String remark;
    /**
     * Stored as plain text; the URL is neither parsed nor checked.
     */
    private String downloadUrl;
    /** 乘车（机）人 */
    private String passengerName;
    /** 机建燃油费 */
    private BigDecimal airportConstructionFee;
    /** 座位等级 */
    private String seatGrade;
    /** 发票明细 */
    private List<InvoiceItemVO> items = new ArrayList<>();
    /** 来自账单池时为账单池 id */
    private Long billingPoolId;
    /** 账单池的可报销余额 */
    private BigDecimal oriBalanceAmount;

    /**
     * Each accessor below reads or writes one field only, with no copying, defaulting or checks.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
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

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    /**
     * Returns the raw status string; it is not mapped to CheckStatus here.
     */
    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getValidateMessage() {
        return validateMessage;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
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
     * Returns the live list rather than a copy, so adding or removing items through it changes
     * this invoice.
     */
    public List<InvoiceItemVO> getItems() {
        return items;
    }

    /**
     * Replaces the list reference as is; passing null makes getItems return null afterwards.
     */
    public void setItems(List<InvoiceItemVO> items) {
        this.items = items;
    }

    /**
     * Boxed Long with no default, so it stays null unless a billing-pool id is set.
     */
    public Long getBillingPoolId() {
        return billingPoolId;
    }

    public void setBillingPoolId(Long billingPoolId) {
        this.billingPoolId = billingPoolId;
    }

    /**
     * Null unless set.
     */
    public BigDecimal getOriBalanceAmount() {
        return oriBalanceAmount;
    }

    public void setOriBalanceAmount(BigDecimal oriBalanceAmount) {
        this.oriBalanceAmount = oriBalanceAmount;
    }
}
