/*
 * Gives each invoice check state the string code that getValue returns: "0" for UNCHECK, "1" for
 * OK and "2" for NOT_OK.
 */
package kd.fi.er.common.model.invoice;

/**
 * 发票查验状态（发票分录 ie_validatest）
 */
public enum CheckStatus {
    UNCHECK("0"),
    OK("1"),
    NOT_OK("2");

    /**
     * The code is fixed per constant and cannot change after construction.
     */
    private final String value;

    CheckStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
