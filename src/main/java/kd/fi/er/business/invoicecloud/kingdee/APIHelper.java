package kd.fi.er.business.invoicecloud.kingdee;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

import org.apache.commons.lang3.StringUtils;

import invoicecloud.InvoiceCloudServer;

/**
 * 发票云接口调用：应用访问发票云的唯一入口
 */
public class APIHelper {

    /** Sends one request to an api of the invoice cloud and returns its answer (errcode, description, data). */
    public static JSONObject invoke(String api, JSONObject request) {
        return InvoiceCloudServer.call(api, request);
    }

    /**
     * The number the invoice cloud knows the bill by: its bill number (a bill not yet numbered takes
     * the next number of its coding rule now and keeps it when saved), or its id when it has no number field.
     */
    public static String getBillNoCachedInCloud(DynamicObject bill) {
        if (bill.getDataEntityType().getProperty("billno") == null) {
            return String.valueOf(bill.getPkValue());
        }
        if (StringUtils.isBlank(bill.getString("billno"))) {
            bill.set("billno", CodeRuleServiceHelper.getNumber(bill.getDataEntityType().getName(), bill, null));
        }
        return bill.getString("billno");
    }
}
