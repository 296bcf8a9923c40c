/*
 * Maps the two write-off modes to the codes "0" and "1" stored in the bill's writeofftype field.
 */
package kd.fi.er.business.daily.reimburse;

/**
 * 冲销（核销）方式（单据字段 writeofftype）
 */
public enum WriteOffTypeEnum {
    /** 原币冲销：冲销金额按借款（申请）原币录入，本位币金额按汇率换算 */
    ORGI_WO("0"),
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
