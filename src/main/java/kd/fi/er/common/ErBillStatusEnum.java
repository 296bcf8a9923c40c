package kd.fi.er.common;

/**
 * 单据状态：A 暂存，B 已提交，C 审核中，D 被打回，E 审核通过，F 等待付款，G 已付款，H 已关闭，I 废弃。
 * toString() 为状态值。
 */
public enum ErBillStatusEnum {
    A, B, C, D, E, F, G, H, I
}
