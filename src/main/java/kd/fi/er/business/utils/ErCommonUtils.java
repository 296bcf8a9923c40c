package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用通用工具
 */
public class ErCommonUtils {

    /**
     * The pk of a base-data value as a Long: a DynamicObject gives its pk, a number or numeric
     * text is converted, null and anything else give null.
     */
    public static Long getPk(Object value) {
        if (value instanceof DynamicObject) {
            return getPk(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                return new BigDecimal(((String) value).trim()).longValue();
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** 行支模式：收款信息按使用组织管控 */
    public static boolean isXkModeType() {
        return ErStdConfig.getBoolean("xkModeType");
    }

    /** An application (em) parameter of the company, or null when unset. */
    public static Object getEMParameter(Long companyId, String key) {
        return SystemParamServiceHelper.getParameter("em", companyId, key);
    }

    /**
     * 费用承担方式（参数 expenseassumeshowtypes）：1 单据级，2 明细级，3 混合（首行带表头）；未设置为 1
     */
    public static int getExpenseAssumeShowTypes(Long companyId) {
        Object value = getEMParameter(companyId, "expenseassumeshowtypes");
        return value == null || value.toString().isEmpty() ? 1 : Integer.parseInt(value.toString());
    }

    /** 成本中心使用模式（参数 costorgusemode）："0" 不使用成本中心，"1"/"2" 使用；未设置为 "0" */
    public static String getCostOrgUseMode(Long companyId) {
        Object value = getEMParameter(companyId, "costorgusemode");
        return value == null || value.toString().isEmpty() ? "0" : value.toString();
    }

    /** The full address of the user's picture on the site (bos_user "picturefield"), or null. */
    public static String getUserImageFullPath(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        String path = user == null ? null : user.getString("picturefield");
        if (path == null || path.isEmpty()) {
            return null;
        }
        return StringUtils.removeEnd(RequestContext.get().getClientFullContextPath(), "/") + "/" + StringUtils.removeStart(path, "/");
    }

    /** 借款校验类型（参数 loanchecktype），未设置为 null */
    public static Object getLoanCheckType(Long companyId) {
        return getEMParameter(companyId, "loanchecktype");
    }

    /** 出差地区按哪个组织字段取（配置 tripAreaOrgType），未配置为公司 company */
    public static String getTripAreaOrgType() {
        String orgType = ErStdConfig.get("tripAreaOrgType");
        return orgType == null || orgType.isEmpty() ? "company" : orgType;
    }

    /** Redraws the given fields of one row. */
    public static void updateView(IFormView view, int rowIndex, String[] keys) {
        for (String key : keys) {
            view.updateView(key, rowIndex);
        }
    }

    /**
     * 往来单位带回单据：按主数据编号（masterid）找到收款人类型（供应商或客户，未定时依次查找）中该公司可用的记录，
     * 写入单据的收款人（billpayerid/billpayertype，核算付款单为 payer/payertype）
     */
    public static void setDealUnit(IFormView view, Long masterId) {
        if (view == null || masterId == null) {
            return;
        }
        IDataModel model = view.getModel();
        boolean billPayer = model.getProperty("billpayerid") != null;
        String payerField = billPayer ? "billpayerid" : "payer";
        String typeField = billPayer ? "billpayertype" : "payertype";
        Object type = model.getValue(typeField);
        String[] types = "bd_supplier".equals(type) || "bd_customer".equals(type) ? new String[]{(String) type} : new String[]{"bd_supplier", "bd_customer"};
        Long companyId = getPk(model.getValue("company"));
        for (String entity : types) {
            DynamicObjectCollection found = QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("masterid", "=", masterId),
                    companyId == null ? null : BaseDataServiceHelper.getBaseDataFilter(entity, companyId)});
            if (!found.isEmpty()) {
                model.setValue(typeField, entity);
                model.setValue(payerField, BusinessDataServiceHelper.loadSingle(found.get(0).get("id"), entity));
                return;
            }
        }
    }

    /** Whether the model has every one of the fields (header, entry or sub-entry fields). */
    public static boolean hasProperties(IDataModel model, String... keys) {
        for (String key : keys) {
            if (model.getProperty(key) == null) {
                return false;
            }
        }
        return true;
    }

    /** Whether the view's model has every one of the fields. */
    public static boolean hasProperties(IFormView view, String[] keys) {
        return hasProperties(view.getModel(), keys);
    }

    /** Whether the object's type declares every one of the properties. */
    public static boolean hasProperties(DynamicObject obj, String... keys) {
        return hasProperties(obj.getDataEntityType(), keys);
    }

    /** Whether the rows' type declares every one of the properties. */
    public static boolean hasProperties(DynamicObjectCollection rows, String[] keys) {
        return rows.getDynamicObjectType() != null && hasProperties(rows.getDynamicObjectType(), keys);
    }

    private static boolean hasProperties(DynamicObjectType type, String[] keys) {
        for (String key : keys) {
            if (type.getProperty(key) == null) {
                return false;
            }
        }
        return true;
    }

    /** 公司是否允许修改税额及税率（参数 allowedittaxandtaxrate 为 "1"/"true"） */
    public static boolean isAllowEditTaxAndTaxrate(Long companyId) {
        Object value = getEMParameter(companyId, "allowedittaxandtaxrate");
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /** Sets a field that is not saved (such as a display switch) without marking the bill changed. */
    public static void setValueWithoutDBField(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value);
        model.setDataChanged(changed);
    }

    /** 出差日期可选范围（参数 tripdateselectrange）："1" 不早于当天；未设置为 null */
    public static String getTripDateSelectRange(Long companyId) {
        Object value = getEMParameter(companyId, "tripdateselectrange");
        return value == null ? null : value.toString();
    }

    /** The date at the start of the day in the server's time zone. */
    public static Date getDateFromLocalDate(LocalDate localDate) {
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
