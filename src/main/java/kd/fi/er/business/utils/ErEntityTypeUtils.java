package kd.fi.er.business.utils;

/**
 * 单据类型判断：参数为单据实体标识（或单据上的 formid 值），为空时均为否
 */
public class ErEntityTypeUtils {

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

    public static boolean isTripReqBillInter(String entityId) {
        return "er_tripreqbill_inter".equalsIgnoreCase(entityId);
    }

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
}
