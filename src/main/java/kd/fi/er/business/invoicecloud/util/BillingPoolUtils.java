/*
 * Two helpers for billing pool bills. One opens a pool bill as a modal form on the given view. The
 * other flattens pool records and their detailentry rows into one JSON object holding an
 * invoiceData array, using the same field names as invoice cloud invoices.
 */
package kd.fi.er.business.invoicecloud.util;

import java.text.SimpleDateFormat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 计费池（账单池）单据
 */
public class BillingPoolUtils {

    /** Opens the billing pool bill er_billingpool of that id. */
    public static void viewBillingPoolBill(IFormView view, Long billingPoolId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("er_billingpool");
        parameter.setPkId(billingPoolId);
        // Modal, so the pool bill opens over the current view rather than replacing it.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * The pools' invoices in the invoice cloud's shape, {"invoiceData": [..]}: serial number,
     * type, code, number, date (yyyy-MM-dd), total and tax, currency number, buyer, seller, check
     * status, the pool's id and usable balance (oribalanceamount) and the item rows (detailentry).
     */
    public static JSONObject billingPoolConvertToJson(DynamicObject[] pools) {
        JSONArray invoiceData = new JSONArray();
        for (DynamicObject pool : pools) {
            JSONObject invoice = new JSONObject();
            invoice.put("serialNo", pool.getString("serialno"));
            invoice.put("invoiceType", pool.getString("invoicetype"));
            invoice.put("invoiceCode", pool.getString("invoicecode"));
            invoice.put("invoiceNo", pool.getString("invoiceno"));
            // A missing invoice date is written as null instead of being formatted. Each dated
            // pool gets a fresh SimpleDateFormat, so no formatter is shared between threads.
            invoice.put("invoiceDate", pool.getDate("invoicedate") == null ? null
                    : new SimpleDateFormat("yyyy-MM-dd").format(pool.getDate("invoicedate")));
            invoice.put("totalAmount", pool.getBigDecimal("totalamount"));
            invoice.put("taxAmount", pool.getBigDecimal("taxamount"));
            DynamicObject currency = pool.getDynamicObject("currency");
            // The currency is sent by its number, not its id; a pool without a currency gets null.
            invoice.put("currency", currency == null ? null : currency.getString("number"));
            invoice.put("buyerName", pool.getString("buyername"));
            invoice.put("buyerTaxNo", pool.getString("buyertaxno"));
            invoice.put("salerName", pool.getString("salername"));
            invoice.put("checkStatus", pool.getString("checkstatus"));
            // The pool id and its usable balance travel with each invoice so that the invoice can
            // be tied back to the pool it came from.
            invoice.put("billingPoolId", pool.getPkValue());
            invoice.put("oriBalanceAmount", pool.getBigDecimal("oribalanceamount"));
            JSONArray items = new JSONArray();
            // Each detail row becomes one item, in collection order, with the same seven amount
            // and name fields for every row.
            for (DynamicObject detail : pool.getDynamicObjectCollection("detailentry")) {
                JSONObject item = new JSONObject();
                item.put("goodsName", detail.getString("goodsname"));
                item.put("goodsCode", detail.getString("goodscode"));
                item.put("num", detail.getBigDecimal("num"));
                item.put("unitPrice", detail.getBigDecimal("unitprice"));
                item.put("detailAmount", detail.getBigDecimal("detailamount"));
                item.put("taxRate", detail.getBigDecimal("taxrate"));
                item.put("taxAmount", detail.getBigDecimal("taxamount"));
                items.add(item);
            }
            // The items key is always written, so a pool with no detail rows carries an empty
            // array rather than no key.
            invoice.put("items", items);
            invoiceData.add(invoice);
        }
        JSONObject json = new JSONObject();
        json.put("invoiceData", invoiceData);
        return json;
    }
}
