/*
 * Parses an invoice-cloud JSON answer into a list of InvoiceVO objects. Any answer whose errcode
 * is not "0000" is refused with an InvoiceCloudException.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 发票云应答解析
 */
public class InvoiceJsonParseUtils {

    /** The invoices of an answer; an answer with an error code is refused with its description. */
    public static List<InvoiceVO> parseInvoiceVO(String json) throws InvoiceCloudException {
        JSONObject answer = JSON.parseObject(json);
        // A missing errcode also counts as an error, since only the exact string "0000" passes.
        if (answer == null || !"0000".equals(answer.getString("errcode"))) {
            throw new InvoiceCloudException(answer == null ? "empty answer" : answer.getString("description"));
        }
        JSONArray data = answer.getJSONArray("data");
        // An answer without a data array gives an empty list rather than an exception.
        return data == null ? new ArrayList<>() : data.toJavaList(InvoiceVO.class);
    }
}
