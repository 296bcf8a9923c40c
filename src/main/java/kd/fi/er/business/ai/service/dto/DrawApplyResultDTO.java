/*
 * Mutable outcome of linking one application bill: its id, number and type, a success flag and a
 * failure message. It has only getters and setters.
 */
package kd.fi.er.business.ai.service.dto;

/**
 * 一张申请单的关联结果
 */
public class DrawApplyResultDTO {

    private Long applyBillId;
    private String applyBillNo;
    private String applyBillType;
    /**
     * Boxed, so an unset result reads as null rather than false.
     */
    private Boolean success;
    /**
     * Meant to be read when success is false; nothing here clears it when success is true.
     */
    private String failMessage;

    public Long getApplyBillId() {
        return applyBillId;
    }

    public void setApplyBillId(Long applyBillId) {
        this.applyBillId = applyBillId;
    }

    public String getApplyBillNo() {
        return applyBillNo;
    }

    public void setApplyBillNo(String applyBillNo) {
        this.applyBillNo = applyBillNo;
    }

    public String getApplyBillType() {
        return applyBillType;
    }

    public void setApplyBillType(String applyBillType) {
        this.applyBillType = applyBillType;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }
}
