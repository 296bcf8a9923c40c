package kd.fi.er.common;

/**
 * 差旅标准的控制方式（参数值）："0" 不控制，"1" 刚性控制（超标不允许提交），"2" 超标说明（超标须填写说明）
 */
public enum ControlMethodEnum {
    NO_CONTROL("0"),
    RIGID_CONTROL("1"),
    DESC_CONTROL("2");

    private final String value;

    ControlMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The control method of a parameter value; an unknown or missing value is NO_CONTROL. */
    public static ControlMethodEnum of(String value) {
        for (ControlMethodEnum method : values()) {
            if (method.value.equals(value)) {
                return method;
            }
        }
        return NO_CONTROL;
    }
}
