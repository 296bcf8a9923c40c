package kd.fi.er.business.invoicecloud.kingdee;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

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

    /** The number the invoice cloud knows the bill by: its bill number, or its id while it has none. */
    public static String getBillNoCachedInCloud(DynamicObject bill) {
        String billNo = bill.getDataEntityType().getProperty("billno") == null ? null : bill.getString("billno");
        return StringUtils.isNotBlank(billNo) ? billNo : String.valueOf(bill.getPkValue());
    }
}
