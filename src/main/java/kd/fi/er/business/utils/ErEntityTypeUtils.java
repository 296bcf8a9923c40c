/*
 * Answers whether an entity id names one of the expense bills by comparing it, ignoring case, with
 * a fixed entity number. It also derives two things from that id: the kind of expense detail, and
 * the invoice field mapping. getBillType builds on the two trip-reimbursement checks. Both
 * getInvoiceMappingType overloads end in the string form. That form fills the keys shared by all
 * bills, then adds entry keys for the daily reimbursement bill or the card-grid trip bill, and
 * gives null for every other bill.
 */
package kd.fi.er.business.utils;

import kd.bos.form.IFormView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;

/**
 * 单据类型判断：参数为单据实体标识（或单据上的 formid 值），为空时均为否
 */
public class ErEntityTypeUtils {

    /**
     * Each check is a whole-string comparison that ignores case, so "ER_DAILYREIMBURSEBILL"
     * matches and a null id gives false.
     */
    public static boolean isDailyReimburseBill(String entityId) {
        return "er_dailyreimbursebill".equalsIgnoreCase(entityId);
    }

    public static boolean isPublicReimburseBill(String entityId) {
        return "er_publicreimbursebill".equalsIgnoreCase(entityId);
    }

    public static boolean isPrePayBill(String entityId) {
        return "er_prepaybill".equalsIgnoreCase(entityId);
    }

    public static boolean isRepaymentBill(String entityId) {
        return "er_repaymentbill".equalsIgnoreCase(entityId);
    }

    public static boolean isApplyPayBill(String entityId) {
        return "er_applypaybill".equalsIgnoreCase(entityId);
    }

    public static boolean isDailyLoanBill(String entityId) {
        return "er_dailyloanbill".equalsIgnoreCase(entityId);
    }

    public static boolean isDailyVehicleBill(String entityId) {
        return "er_dailyvehiclebill".equalsIgnoreCase(entityId);
    }

    public static boolean isTripReimburseBill(String entityId) {
        return "er_tripreimbursebill".equalsIgnoreCase(entityId);
    }

    public static boolean isTripReqBill(String entityId) {
        return "er_tripreqbill".equalsIgnoreCase(entityId);
    }

    /**
     * The international trip request is its own entity: isTripReqBill gives false for
     * "er_tripreqbill_inter" because the whole string must match.
     */
    public static boolean isTripReqBillInter(String entityId) {
        return "er_tripreqbill_inter".equalsIgnoreCase(entityId);
    }

    /**
     * Kept apart from isTripReimburseBill, so code that wants both trip reimbursement forms must
     * test both, as getBillType does.
     */
    public static boolean isCardGridTripReimburseBill(String entityId) {
        return "er_tripreimburse_cardgrid".equalsIgnoreCase(entityId);
    }

    public static boolean isApplyProjectBill(String entityId) {
        return "er_applyprojectbill".equalsIgnoreCase(entityId);
    }

    public static boolean isCostEstimateBill(String entityId) {
        return "er_costestimatebill".equalsIgnoreCase(entityId);
    }

    public static boolean isShareBill(String entityId) {
        return "er_sharebill".equalsIgnoreCase(entityId);
    }

    public static boolean isDailyApplyBill(String entityId) {
        return "er_dailyapplybill".equalsIgnoreCase(entityId);
    }

    /** 预约报销控制申请单 */
    public static boolean isReimCtlApplyBill(String entityId) {
        return "er_reimctlapplybill".equalsIgnoreCase(entityId);
    }

    public static boolean isContractBill(String entityId) {
        return "er_contractbill".equalsIgnoreCase(entityId);
    }

    public static boolean isWithholdingBill(String entityId) {
        return "er_withholdingbill".equalsIgnoreCase(entityId);
    }

    public static boolean isCheckingpayBill(String entityId) {
        return "er_checkingpaybill".equalsIgnoreCase(entityId);
    }

    /** 单据的费用明细字段类型：差旅报销单（含卡片式）为行程明细，其余为费用明细 */
    public static BillExpenseInfoFildKeyType getBillType(String entityId) {
        // Example: "er_tripreimburse_cardgrid" gives TRIP_REIMBURSE, while "er_tripreqbill" or
        // null fall through to DAILY_REIMBURSE.
        return isCardGridTripReimburseBill(entityId) || isTripReimburseBill(entityId)
                ? BillExpenseInfoFildKeyType.TRIP_REIMBURSE : BillExpenseInfoFildKeyType.DAILY_REIMBURSE;
    }

    /**
     * 单据与发票相关的字段标识：日常报销单的费用明细为 expenseentryentity；卡片式差旅报销单的
     * 行程明细为行程（tripentry）下的子分录 entryentity。其它单据没有发票字段，为 null。
     */
    public static InvoiceBillMappingType getInvoiceMappingType(IFormView view) {
        // Uses the entity id of the open form, so a bill other than the two handled below gets
        // null here too.
        return getInvoiceMappingType(view.getEntityId());
    }

    /** The same, by the bill's entity id. */
    public static InvoiceBillMappingType getInvoiceMappingType(String entityId) {
        // A new mapping object is built on each call, so a caller may change its keys without
        // touching other callers.
        InvoiceBillMappingType type = new InvoiceBillMappingType();
        // These shared keys are filled before the bill type is known and are dropped when the
        // method ends in null.
        type.costCompanyKey = "costcompany";
        type.companyKey = "company";
        type.itemKey = "expenseitem";
        type.itemOffsetKey = "isoffset";
        type.taxAmountKey = "taxamount";
        type.taxRateKey = "taxrate";
        type.deductibleTaxKey = "deductibletax";
        type.offsetKey = "offset";
        type.itemFromKey = "itemfrom";
        type.invoiceNoKey = "invoiceno_entry";
        type.invoiceCodeKey = "invoicecode_entry";
        // Daily reimbursement: the expense rows form a top-level entry, so parentEntryKey is not
        // set; findItemRow treats a null parentEntryKey as a top-level entry.
        if (isDailyReimburseBill(entityId)) {
            type.entryKey = "expenseentryentity";
            type.approveAmountKey = "expeapproveamount";
            type.amountKey = "expenseamount";
            type.currencyKey = "entrycurrency";
            type.dateKey = "happendate";
            return type;
        }
        // Card-grid trip bill: the detail rows are the sub-entry entryentity under each tripentry
        // row, so lookups must give a trip index as well as a row index.
        if (isCardGridTripReimburseBill(entityId)) {
            type.entryKey = "entryentity";
            type.parentEntryKey = "tripentry";
            type.approveAmountKey = "entryappamount";
            type.amountKey = "orientryamount";
            type.currencyKey = "entrycurrency";
            type.dateKey = "travelhappendate";
            return type;
        }
        // Every other bill, including the plain trip reimbursement bill, has no mapping, so
        // callers must check for null.
        return null;
    }
}
