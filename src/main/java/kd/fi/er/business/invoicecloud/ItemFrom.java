package kd.fi.er.business.invoicecloud;

/**
 * 费用明细来源
 */
public enum ItemFrom {
    /** 手工录入 */
    Manual("0");

    private final String value;

    ItemFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
