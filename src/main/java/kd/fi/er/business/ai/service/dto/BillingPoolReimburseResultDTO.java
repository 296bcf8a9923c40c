/*
 * Mutable holder for the outcome of one billing pool reimbursement. It records which entity and
 * bill were produced, whether the reimbursement worked, and a message. It also carries follow-up
 * data: per-application link results, expense entries still lacking an expense item along with the
 * items to pick from, and a submit check map. Every field starts null and changes only through its
 * setter.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;
import java.util.Map;

/**
 * 从账单池报销的结果：单据类型、是否成功、单据ID及编号、消息、关联申请单结果、待选费用项目、提交校验结果
 */
public class BillingPoolReimburseResultDTO {

    private String entityId;
    /**
     * Boxed Boolean, so null means not set, which differs from false.
     */
    private Boolean success;
    private Long billId;
    private String billNo;
    private String message;
    /**
     * Holds one DrawApplyResultDTO per linked application bill, each with its own success flag and
     * message.
     */
    private List<DrawApplyResultDTO> drawApplyResults;
    /**
     * Holds the entries that lack an expense item together with the items that can be chosen for
     * them.
     */
    private ExpenseEntryResultDTO expenseEntryResult;
    /**
     * Free-form map whose keys are chosen by whoever builds the result.
     */
    private Map<String, Object> submitValidate;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<DrawApplyResultDTO> getDrawApplyResults() {
        return drawApplyResults;
    }

    public void setDrawApplyResults(List<DrawApplyResultDTO> drawApplyResults) {
        this.drawApplyResults = drawApplyResults;
    }

    public ExpenseEntryResultDTO getExpenseEntryResult() {
        return expenseEntryResult;
    }

    public void setExpenseEntryResult(ExpenseEntryResultDTO expenseEntryResult) {
        this.expenseEntryResult = expenseEntryResult;
    }

    public Map<String, Object> getSubmitValidate() {
        return submitValidate;
    }

    public void setSubmitValidate(Map<String, Object> submitValidate) {
        this.submitValidate = submitValidate;
    }
}
