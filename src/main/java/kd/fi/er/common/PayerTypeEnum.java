package kd.fi.er.common;

/**
 * 收款人类型：值为收款人所在的实体
 */
public enum PayerTypeEnum {
    CASORG("bos_org"),
    PAYER("er_payeer"),
    CUSTOMER("bd_customer"),
    SUPPLIER("bd_supplier"),
    OTHERCONTACTUNIT("er_othercontactunit"),
    OTHER("other");

    private final String value;

    PayerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of a payer type value; employees ("bos_user") are paid through their payee records. Null when unknown. */
    public static PayerTypeEnum getValue(String value) {
        if ("bos_user".equalsIgnoreCase(value)) {
            return PAYER;
        }
        for (PayerTypeEnum type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
