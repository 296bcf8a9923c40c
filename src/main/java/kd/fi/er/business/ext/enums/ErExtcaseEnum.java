package kd.fi.er.business.ext.enums;

/**
 * 费用扩展点
 */
public enum ErExtcaseEnum {
    /** 单据新建初始化后 */
    ER_EXTCASE_BILLINIT,
    /** 打开子页面前（结果为 false 时不打开） */
    ER_EXTCASE_SUPERBEFORESHOWFORM,
    /** 子页面（选单界面）关闭回调处理前，返回 false 时不执行标准处理 */
    ER_EXTCASE_BEFORECLOSEDCALLBACK,
    /** 子页面（选单界面）关闭回调处理后 */
    ER_EXTCASE_AFTERCLOSEDCALLBACK
}
