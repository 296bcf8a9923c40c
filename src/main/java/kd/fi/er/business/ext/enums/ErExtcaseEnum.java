package kd.fi.er.business.ext.enums;

/**
 * 费用扩展点
 */
public enum ErExtcaseEnum {
    /** 单据新建初始化后 */
    ER_EXTCASE_BILLINIT
}
