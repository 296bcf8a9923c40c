/*
 * Plain request holder that names one application bill to link, by id and bill type, with no
 * checks.
 */
package kd.fi.er.business.ai.service.dto;

/**
 * 从账单池报销时要关联的申请单：单据ID、单据类型
 */
public class ApplyBillRef {

    private Long applyBillId;
    private String applyBillType;

    public Long getApplyBillId() {
        return applyBillId;
    }

    public void setApplyBillId(Long applyBillId) {
        this.applyBillId = applyBillId;
    }

    public String getApplyBillType() {
        return applyBillType;
    }

    public void setApplyBillType(String applyBillType) {
        this.applyBillType = applyBillType;
    }
}
