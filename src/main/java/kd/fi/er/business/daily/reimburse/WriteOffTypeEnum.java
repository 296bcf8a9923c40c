package kd.fi.er.business.daily.reimburse;

/**
 * 核销方式
 */
public enum WriteOffTypeEnum {
    /** 本位币核销 */
    CURR_WO("1");

    private final String value;

    WriteOffTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
