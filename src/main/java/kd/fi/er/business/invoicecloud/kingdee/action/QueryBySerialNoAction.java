package kd.fi.er.business.invoicecloud.kingdee.action;

import java.util.Arrays;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.invoicecloud.kingdee.APIHelper;

/**
 * 按发票序列号查询发票云中的发票
 */
public class QueryBySerialNoAction {

    private final String serialNos;

    /** @param serialNos 发票序列号，多个以 ',' 隔开 */
    public QueryBySerialNoAction(String serialNos) {
        this.serialNos = serialNos;
    }

    /** The cloud's answer as JSON text: errcode, description and the invoices under data. */
    public String execute() {
        JSONObject request = new JSONObject();
        request.put("serialNos", new JSONArray(Arrays.asList((Object[]) serialNos.split(","))));
        return APIHelper.invoke("query", request).toJSONString();
    }
}
