package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 费用标准配置：按键读取 er_stdconfig 中保存的配置值。
 */
public class ErStdConfig {

    private static final String ENTITY = "er_stdconfig";

    /** The stored value of a configuration key, or null when it is not configured. */
    public static String get(String key) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value", new QFilter[]{new QFilter("key", "=", key)});
        return row == null ? null : row.getString("value");
    }

    /** "true" (any case) or "1" counts as on; anything else, or no value, as off. */
    public static boolean getBoolean(String key) {
        String value = get(key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** 日常费用是否受控制 */
    public static boolean isTravelDailyControlled() {
        return getBoolean("isTravelDailyControlled");
    }

    /** 收款人数据隔离：收款人只能选创建组织及下级组织的人员 */
    public static boolean getPayeerDataSegregation() {
        return getBoolean("payeerDataSegregation");
    }

    /** 成本中心与费用承担公司提示范围："costcenter"、"all" 等 */
    public static String costCenterAndCostCompanyTips() {
        return get("costCenterAndCostCompanyTips");
    }

    /** 扩展的预算字段（逗号分隔），未配置为空串 */
    public static String getBudgetPropExt() {
        String value = get("budgetPropExt");
        return value == null ? "" : value;
    }

    /** 项目申请单关联方式："2" 时对公报销、预付只关联项目申请单（不直接关联合同） */
    public static String getApplyprojectbillRelated() {
        return get("applyprojectbillRelated");
    }

    /** 合同截止日期控制：false 校验截止日期（过期合同不可下推），true 不校验 */
    public static Boolean getContractDeadlineControl() {
        return getBoolean("contractDeadlineControl");
    }

    /** 开发环境（配置 isDev） */
    public static boolean isDev() {
        return getBoolean("isDev");
    }

    /** PC 端导入发票时显示发票模拟数据（开发环境） */
    public static boolean getShowImportInvoiceDataSimulatorPC() {
        return getBoolean("showImportInvoiceDataSimulatorPC");
    }

    /** 启用附件 OCR 识别 */
    public static boolean getEnableOcr() {
        return getBoolean("enableOcr");
    }

    /** 发票税额抵扣：删除费用后按剩余关联重算发票的可抵扣税额 */
    public static boolean getInvoiceCloudDeductible() {
        return getBoolean("invoiceCloudDeductible");
    }

    /** 从账单池报销时把账单池的附件同步到报销单（配置 syncPoolAttach） */
    public static boolean isSyncPoolAttach() {
        return getBoolean("syncPoolAttach");
    }

    /** 发票抬头校验方式："2" 集团（企业名称可用 "=" 列出多个），其它为单体 */
    public static String getInvoiceCloudConfigPattern() {
        return get("invoiceCloudConfigPattern");
    }
}
