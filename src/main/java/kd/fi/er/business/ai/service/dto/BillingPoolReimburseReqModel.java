/*
 * Mutable request holder for reimbursing from billing pool records. It holds which bill type to
 * create or edit, which pool records to use, the people and organisations to put on the bill, and
 * the application bills to link. It only stores and returns values; nothing here checks a value or
 * sets a default.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

/**
 * 从账单池报销的请求：目标单据类型、单据ID（0 新增，>0 编辑）、账单池ID、申请人/部门/公司/费用承担公司、关联申请单
 */
public class BillingPoolReimburseReqModel {

    private String targetEntityId;
    /**
     * Per the class comment, 0 means a new bill and a positive id an existing one; because the
     * field is a boxed Long it can also be null.
     */
    private Long billId;
    /**
     * Stored as given, so an empty or null list reaches its reader unchanged.
     */
    private List<Long> billingPoolIds;
    private Long applierId;
    private Long deptId;
    private Long companyId;
    /**
     * Kept separate from companyId because the bill's company and the company bearing the cost are
     * separate fields.
     */
    private Long costCompanyId;
    /**
     * Each ref pairs an application bill id with its type, as defined by ApplyBillRef.
     */
    private List<ApplyBillRef> applyBillRefs;

    public String getTargetEntityId() {
        return targetEntityId;
    }

    public void setTargetEntityId(String targetEntityId) {
        this.targetEntityId = targetEntityId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public List<Long> getBillingPoolIds() {
        return billingPoolIds;
    }

    public void setBillingPoolIds(List<Long> billingPoolIds) {
        this.billingPoolIds = billingPoolIds;
    }

    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public List<ApplyBillRef> getApplyBillRefs() {
        return applyBillRefs;
    }

    public void setApplyBillRefs(List<ApplyBillRef> applyBillRefs) {
        this.applyBillRefs = applyBillRefs;
    }
}
