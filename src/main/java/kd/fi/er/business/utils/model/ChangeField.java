package kd.fi.er.business.utils.model;

/**
 * 引起金额重算的字段
 */
public enum ChangeField {
    /** 审批税额 */
    APPROVE_TAX
}
