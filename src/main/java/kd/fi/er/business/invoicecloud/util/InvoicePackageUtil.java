package kd.fi.er.business.invoicecloud.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 发票包导入生成单据
 */
public class InvoicePackageUtil {

    /**
     * The new-bill data of an invoice package import: the defaults of the package's applier (custom
     * param "applierid", else the current user).
     */
    public static Map<String, Object> createNewData(Map<String, Object> customParams) {
        Long applierId = ErCommonUtils.getPk(customParams.get("applierid"));
        if (applierId == null) {
            applierId = Long.valueOf(RequestContext.get().getUserId());
        }
        return CoreBaseBillServiceHelper.createNewData(applierId);
    }
}
