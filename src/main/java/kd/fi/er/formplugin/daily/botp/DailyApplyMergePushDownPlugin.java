/*
 * Checks that apply bills merged into one target bill by a push-down are allowed under the target
 * company's related-apply-bill filter range. The check runs only when the "merge.pushdown.enable"
 * setting is on and only for target bills that isMergePush treats as merged. For each such bill,
 * afterFieldMapping reads the source rows and the target's company and applier.
 * checkApplyBillValid then queries the allowed apply bill ids through getValidApplyBillIdSet and
 * throws a business exception listing every pushed bill number outside that set.
 */
package kd.fi.er.formplugin.daily.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.formplugin.botp.AbstractMergePushDownPlugin;

public class DailyApplyMergePushDownPlugin extends AbstractMergePushDownPlugin {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // When the setting is off, this returns before super.afterFieldMapping, so the parent's
        // mapping logic is skipped as well as the check.
        if (!ErStdConfig.getBoolean("merge.pushdown.enable")) {
            return;
        }
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        // 多次下推中才进行下推单据对应的申请单校验
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // The "ConvertSource" value holds the source rows mapped into this target bill, and
            // the cast assumes it is a List.
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            DynamicObject targetBill = billDataEntity.getDataEntity();
            if (isMergePush(srcRows, srcfldPro)) {
                Long targetCompanyId = ErCommonUtils.getPk(targetBill.getDynamicObject("company"));
                Long targetApplierId = ErCommonUtils.getPk(targetBill.get("applier_id"));
                // A target bill with no company or no applier is passed over without a check or an
                // error.
                if (targetCompanyId != null && targetApplierId != null) {
                    // 申请单校验
                    checkApplyBillValid(srcRows, srcfldPro, targetCompanyId, targetApplierId);
                }
            }
        }
    }

    /**
     * 申请单校验
     *
     * @param srcRows          下推单据行
     * @param srcfldPro        下推单据的字段
     * @param targetCompanyId  目标单据公司
     * @param targetApplierId  目标单据申请人
     */
    private void checkApplyBillValid(
            List<DynamicObject> srcRows, Map<String, DynamicProperty> srcfldPro,
            Long targetCompanyId, Long targetApplierId) {
        // 多次下推场景中，校验下推的申请单是否符合报销单上的申请单过滤范围
        // 为空则不需要校验此逻辑
        Object filterRangeParam = ErCommonUtils.getEMParameter(targetCompanyId, "relatapplybillfilterrange");
        // A null parameter means the company has no filter range configured, so every pushed bill
        // is accepted.
        if (filterRangeParam == null) {
            return;
        }

        String filterType = filterRangeParam.toString();
        // 申请人相关信息
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(targetApplierId);
        DynamicObject dept = (DynamicObject) billMap.get("org");
        Long deptId = dept != null ? (Long) dept.getPkValue() : null;

        // 申请单过滤范围生成的可用申请单
        Set<Object> validIdSet = getValidApplyBillIdSet(filterType, targetApplierId, targetCompanyId, deptId);

        // 获取下推的申请单
        DynamicProperty billnoProp = srcfldPro.get("billno");
        // The capacity is sized so that no rehash happens at the default 0.75 load factor, for
        // example 6 rows gives 6*4/3+1 = 9.
        Set<Object> srcBillIds = new LinkedHashSet<>(srcRows.size() * 4 / 3 + 1);
        Map<Object, String> idToBillNo = new LinkedHashMap<>(srcRows.size() * 4 / 3 + 1);
        // Several rows can come from the same apply bill, so rows are de-duplicated by id and the
        // first row's bill number is kept. Insertion order keeps the error text in push order.
        for (DynamicObject row : srcRows) {
            Object billId = srcfldPro.get("id").getValue(row);
            if (srcBillIds.add(billId)) {
                idToBillNo.put(billId, String.valueOf(billnoProp.getValue(row)));
            }
        }

        // 检查下推的申请单是否在申请单过滤范围之内
        List<String> invalidBillNos = new ArrayList<>(idToBillNo.size());
        for (Map.Entry<Object, String> entry : idToBillNo.entrySet()) {
            // The ids read from source rows must equal the queried ids by equals, so both sides
            // need the same boxed type.
            if (!validIdSet.contains(entry.getKey())) {
                invalidBillNos.add(entry.getValue());
            }
        }
        // 非法申请单提示
        if (!invalidBillNos.isEmpty()) {
            String errorMsg = ResManager.loadKDString("以下申请单不符合系统参数【关联申请单过滤范围】对应的报销条件：%s", "DailyApplyMergePushDownPlugin_1",
                    "fi-er-formplugin", new Object[]{});
            // The joined list fills the %s placeholder, for example "A,B" for two rejected bills,
            // and the exception stops the conversion.
            throw new KDBizException(String.format(errorMsg, String.join(",", invalidBillNos)));
        }
    }

    /**
     * 获取申请人在关联申请单过滤范围内有可用金额的申请单ID集合
     *
     * @param filterType 关联申请单过滤范围
     * @param applierId  申请人ID
     * @param companyId  报销公司ID
     * @param deptId     部门ID
     * @return 可用申请单ID集合
     */
    private Set<Object> getValidApplyBillIdSet(String filterType, Long applierId, Long companyId, Long deptId) {
        // The base conditions are bill status "E" and an expense entry balance above zero, and
        // every range below adds to them.
        QFilter qFilter = new QFilter("billstatus", "=", "E");
        qFilter.and(new QFilter("expenseentryentity.orgiexpebalanceamount", ">", BigDecimal.ZERO));
        // For an unknown filter type, or type "1" with no department, only the base conditions
        // apply, so any bill that meets them counts as valid.
        switch (filterType) {
            case "0": // 本人
                qFilter.and(new QFilter("applier", "=", applierId));
                qFilter.and(new QFilter("company", "=", companyId));
                break;
            case "1": // 本人所在部门
                if (deptId != null) {
                    qFilter.and(new QFilter("org", "=", deptId));
                }
                break;
            case "2": // 报销公司
                qFilter.and(new QFilter("company", "=", companyId));
                break;
            case "4": // 申请人及关联人
                // The applier or a related person, added with "and" to the base conditions.
                qFilter.and(new QFilter("applier", "=", applierId).or("projectower.FBASEDATAID_id", "in", applierId));
                break;
            default:
                break;
        }
        // Only ids are queried, and the returned set is used only for the membership test in
        // checkApplyBillValid.
        DynamicObjectCollection result = QueryServiceHelper.query("er_dailyapplybill", "id", new QFilter[]{qFilter});
        return result.stream().map(v -> v.get("id")).collect(Collectors.toSet());
    }
}
