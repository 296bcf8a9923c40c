/*
 * Reads the expense app's per-org parameters through SystemParamServiceHelper. Every getter except
 * getTripReimburseType goes through getString, which turns Boolean values into "1" or "0". Because
 * of that, switch-style parameters can be tested against the string "1" whether they are stored as
 * boolean or text. Depending on the parameter, getters return the raw string, a boolean, an int or
 * a ControlMethodEnum.
 */
package kd.fi.er.business.utils;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.common.ControlMethodEnum;

/**
 * 费用核算应用参数（按组织）
 */
public class SystemParamterUtil {

    /**
     * Application id under which all these parameters are read.
     */
    private static final String APP_ID = "em";

    /** 公务卡个人账户直连："1" 为是 */
    public static String getIspersonalaccount(Long orgId) {
        return getString(orgId, "ispersonalaccount");
    }

    /** 收款分录是否取账户币种："1" 为是 */
    public static String isgetaccountcurrency(Long orgId) {
        return getString(orgId, "isgetaccountcurrency");
    }

    /** 新差旅预算显示位置："0" 行程，其他为费用明细 */
    public static String getNewTripBudgetDisply(Long orgId) {
        return getString(orgId, "tripbudgetdisplay");
    }

    /** 网格报销单预算显示位置："0" 费用明细，"1" 表头 */
    public static String getShowBudgetPosition(Long orgId) {
        return getString(orgId, "showbudgetposition");
    }

    /** 借款单引用范围："1" 时变更承担公司清空引入的借款、出差申请行 */
    public static String getLoanDrawRange(Long orgId) {
        return getString(orgId, "loandrawrange");
    }

    /** 对公报销引单范围："1"、"4" 时变更承担公司清空引入的预付行 */
    public static String getPublicupbillrange(Long orgId) {
        return getString(orgId, "publicupbillrange");
    }

    /** 手工新增的其他费用可抵扣出差费用 */
    public static boolean manuallyaddexpenseoffset(Long orgId) {
        return "1".equals(getString(orgId, "manuallyaddexpenseoffset"));
    }

    /** 差旅报销单显示发票分录 */
    public static boolean getIsShowInvoiceEntry(Long orgId) {
        return "1".equals(getString(orgId, "isshowinvoiceentry"));
    }

    /** 差旅报销方式，如 "grid" 网格报销 */
    public static Object getTripReimburseType(Long orgId) {
        // Returns the raw parameter object without getString; TripReimburseTypeControlUtils treats
        // only the string "grid" as grid reimbursement.
        return SystemParamServiceHelper.getParameter(APP_ID, orgId, "tripreimbursetype");
    }

    /** 核算付款单引预付单按收款人（供应商）过滤 */
    public static boolean getIsTripUpFilterBySupplier(Long orgId) {
        return "1".equals(getString(orgId, "istripupfilterbysupplier"));
    }

    /** 对公报销单推送应付 */
    public static boolean isEnablePushFinapbill(Long orgId) {
        return "1".equals(getString(orgId, "isenablepushfinapbill"));
    }

    /** 借款校验类参数（如 reqbilltoreimbursecount 出差申请单可报销次数控制）的整数值，未设置为 0 */
    public static int getloancheckparam(Long orgId, String name) {
        // An unset or blank value counts as 0 and spaces are trimmed, e.g. " 3 " gives 3;
        // non-numeric text throws NumberFormatException.
        String value = getString(orgId, name);
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    /** 差旅标准控制方式（参数 tripstdcontrolmethod） */
    public static ControlMethodEnum getTripStandardControlLevel(Long orgId) {
        // ControlMethodEnum.of maps an unset or unknown value to NO_CONTROL.
        return ControlMethodEnum.of(getString(orgId, "tripstdcontrolmethod"));
    }

    /** 交通工具标准控制方式（参数 vehiclestdcontrolmethod） */
    public static ControlMethodEnum getVehicleStdControlLevel(Long orgId) {
        return ControlMethodEnum.of(getString(orgId, "vehiclestdcontrolmethod"));
    }

    /** 行程日期管控（参数 istripdatecontrol）：连续行程相接的一天只计一次 */
    public static boolean isOpenTripDateControl(Long orgId) {
        return "1".equals(getString(orgId, "istripdatecontrol"));
    }

    /** 标准天数可改大（参数 caldaycountchange）：为否时天数不能大于计算的标准天数 */
    public static boolean isCalDayCountChange(Long orgId) {
        return "1".equals(getString(orgId, "caldaycountchange"));
    }

    private static String getString(Long orgId, String name) {
        Object value = SystemParamServiceHelper.getParameter(APP_ID, orgId, name);
        // A boolean parameter becomes "1" or "0", e.g. Boolean.TRUE makes manuallyaddexpenseoffset
        // return true.
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        // An unset parameter gives null, which the "1".equals checks read as false.
        return value == null ? null : value.toString();
    }

    /** 对公报销、预付单关联合同："1" 为是 */
    public static String getRelationContract(Long orgId) {
        return getString(orgId, "relationcontract");
    }

    /**
     * 多报销人范围（参数 multireimburserscope）：0 申请人部门，1 申请人公司及全部下级，2 全部组织，
     * 3 申请人公司及直接下级，4 申请人部门及直接下级；未设置为 0
     */
    public static int getScopeOfMultiReimburserNew(Long orgId) {
        String value = getString(orgId, "multireimburserscope");
        // An unset or empty value gives scope 0; other non-numeric text throws
        // NumberFormatException.
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    /** 检查类参数（如 ordertripreimburse 差旅订单报销）的值：开启为 1，未设置或关闭为 0 */
    public static int getcheckparamDefaute(Long orgId, String name) {
        // Only "1" (or Boolean.TRUE, via getString) gives 1; any other value, including null,
        // gives 0.
        return "1".equals(getString(orgId, name)) ? 1 : 0;
    }

    /** 差旅报销行程日期可选范围（参数 tripreimdateselectrange）："0" 不晚于当天，未设置为 null */
    public static String getTripReimDateSelectRange(Long orgId) {
        return getString(orgId, "tripreimdateselectrange");
    }
}
