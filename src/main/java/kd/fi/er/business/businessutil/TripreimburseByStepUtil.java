package kd.fi.er.business.businessutil;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 差旅报销分步填单
 */
public class TripreimburseByStepUtil {

    /**
     * {自动智能导入, 分步填单}：自动智能导入取单据公司的参数 aiautoimport（"1" 开启），
     * 分步填单取配置 stepformfilling
     */
    public static Object[] getStepAndAutoTupleResult(DynamicObject bill) {
        Object autoImport = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(bill.get("company")), "aiautoimport");
        Boolean auto = autoImport != null && "1".equals(autoImport.toString());
        Boolean step = ErStdConfig.getBoolean("stepformfilling");
        return new Object[]{auto, step};
    }
}
