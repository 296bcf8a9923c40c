/*
 * Maps the two detail sources to the stored codes "0" (manual) and "1" (invoice cloud).
 */
package kd.fi.er.business.invoicecloud;

/**
 * 费用明细的来源：手工录入，或由发票云发票生成（与 InvoiceFrom 的同名来源取值相同）
 */
public enum ItemFrom {
    Manual("0"),
    InvoiceCloud("1");

    private final String value;

    ItemFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
