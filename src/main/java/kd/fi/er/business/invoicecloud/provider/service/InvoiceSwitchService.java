/*
 * Singleton gateway that sends invoice requests through APIHelper.invoke and turns the JSON
 * answers into what callers use. Querying joins the serial numbers for QueryBySerialNoAction and
 * parses the returned text into InvoiceVO objects. Validation throws InvoiceCloudException on any
 * errcode other than 0000 and otherwise returns a two-entry map. Unlinking reports failure in its
 * result instead of throwing. Only the unlink method reads the bill argument.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 发票云服务：查询、查验发票，解除发票与单据的关联
 */
public class InvoiceSwitchService {

    private static final InvoiceSwitchService INSTANCE = new InvoiceSwitchService();

    public static InvoiceSwitchService getInstanceService() {
        return INSTANCE;
    }

    /** The invoices of param "serialNos" (a collection) as the cloud holds them. */
    public List<InvoiceVO> queryInvoicesBySerialNos(DynamicObject bill, Map<String, Object> param) throws InvoiceCloudException {
        Collection<?> serialNos = (Collection<?>) param.get("serialNos");
        // String.valueOf turns each element into text, so the collection may hold any type; for
        // example, [A1, B2] becomes "A1,B2", which the action splits on commas again.
        String joined = serialNos.stream().map(String::valueOf).collect(Collectors.joining(","));
        return InvoiceJsonParseUtils.parseInvoiceVO(new QueryBySerialNoAction(joined).execute());
    }

    /**
     * Checks the invoice of param "serialNo" for the bill (param "billId"); the answer holds
     * "isPass" and, for a passed invoice, the "serialNo" the cloud now holds it under.
     */
    public Map<String, Object> validateInvoice(DynamicObject bill, Map<String, Object> param) throws InvoiceCloudException {
        // The whole param map becomes the request body unchanged.
        JSONObject answer = APIHelper.invoke("validate", new JSONObject(param));
        if (!"0000".equals(answer.getString("errcode"))) {
            throw new InvoiceCloudException(answer.getString("description"));
        }
        JSONObject data = answer.getJSONObject("data");
        Map<String, Object> result = new HashMap<>(2);
        result.put("isPass", data.getBooleanValue("isPass"));
        result.put("serialNo", data.getString("serialNo"));
        return result;
    }

    /** Unlinks the bill's invoices in the cloud. */
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject bill, Map<String, Object> param) {
        JSONObject request = new JSONObject(param);
        // This overwrites any billId the caller put in param with the bill number cached in the
        // cloud.
        request.put("billId", APIHelper.getBillNoCachedInCloud(bill));
        JSONObject answer = APIHelper.invoke("deleteRelation", request);
        return new DeleteInvoiceRespParam("0000".equals(answer.getString("errcode")), answer.getString("description"));
    }
}
