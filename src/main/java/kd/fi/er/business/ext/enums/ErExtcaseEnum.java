package kd.fi.er.business.ext.enums;

/**
 * 费用扩展点
 */
public enum ErExtcaseEnum {
    /** 单据新建初始化后 */
    ER_EXTCASE_BILLINIT,
    /** 选单界面关闭回调前，返回 false 时不执行标准处理 */
    ER_EXTCASE_BEFORECLOSEDCALLBACK,
    /** 选单界面关闭回调后 */
    ER_EXTCASE_AFTERCLOSEDCALLBACK
}
