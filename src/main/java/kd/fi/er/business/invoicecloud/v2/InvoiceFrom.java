/*
 * Maps each invoice source to the code stored in the invoicefrom field; getValue returns that
 * one-character code.
 */
package kd.fi.er.business.invoicecloud.v2;

/**
 * 发票分录的发票来源（invoicefrom）
 */
public enum InvoiceFrom {
    /** 手工录入 */
    ManualAdd("0"),
    /** 发票云 */
    InvoiceCloud("1"),
    /** 发票云（影像采集） */
    Lingee("2"),
    /** 采购收票 */
    PurReceipt("3");

    private final String value;

    InvoiceFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
