package kd.fi.er.business.utils;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 费用核算应用参数（按组织）
 */
public class SystemParamterUtil {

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

    private static String getString(Long orgId, String name) {
        Object value = SystemParamServiceHelper.getParameter(APP_ID, orgId, name);
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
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
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }
}
