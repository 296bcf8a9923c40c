package kd.fi.er.business.bizinterface.common.costorgusemode;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 差旅单据的费用承担组织。
 */
public interface ITripCostOrgService extends ICostOrgService {

    /** 差旅额度控制部门 quotactldept：公司参数 travelquotactldept 为 "1" 时取费用承担部门，否则取申请部门（org）。 */
    default void setTravelQuotactlDept(IDataModel model) {
        Object byCostDept = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company")), "travelquotactldept");
        model.setValue("quotactldept", "1".equals(String.valueOf(byCostDept)) ? model.getValue("costdept") : model.getValue("org"));
    }
}
