/*
 * Stand-in for the invoice cloud (the outside service that collects a tenant's invoices, checks
 * them against the tax authority's register and remembers which bill reimbursed which invoice).
 * One small in-process replacement: it holds the collected invoices by serial number, in the
 * cloud's JSON shape, and the register of issued invoices. The application reaches it only
 * through call(), from its own client class APIHelper (the invoice-cloud client package).
 *
 * Requests and answers are JSON objects; an answer carries errcode ("0000" = done) and
 * description, and its result under "data".
 * - "query" {serialNos: [..]}: the held invoices with those serial numbers (unknown ones left out).
 * - "validate" {serialNo, billId}: the invoice passes when the register holds an issued invoice
 *   with its code, number and total amount. A passed invoice is held again under a new serial
 *   number ("V" + the old one) with checkStatus "1", and is linked to the bill. data {isPass, serialNo}.
 * - "deleteRelation" {billId}: unlinks every invoice from that bill. data {count}.
 * A test or a trial fills it with hold(invoice) and issue(code, number, totalAmount), and reads
 * the links of a bill with linkedTo(billId).
 * Its own pages (InvoiceSelectPlugin, InvoiceEditPlugin) read the invoices held for a company with
 * heldFor(taxRegNum) and hold an edited invoice with edit(serialNo, invoice).
 */
package invoicecloud;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class InvoiceCloudServer {
    private static final Map<String, JSONObject> INVOICES = new ConcurrentHashMap<>();
    private static final Map<String, BigDecimal> REGISTER = new ConcurrentHashMap<>();
    private static final Map<String, String> LINKS = new ConcurrentHashMap<>();

    private InvoiceCloudServer() {
    }

    /** Forgets every invoice, register entry and link. */
    public static void clear() {
        INVOICES.clear();
        REGISTER.clear();
        LINKS.clear();
    }

    /** The cloud collects an invoice (JSON with serialNo, invoiceCode, invoiceNo, totalAmount, items, ...). */
    public static void hold(JSONObject invoice) {
        INVOICES.put(invoice.getString("serialNo"), (JSONObject) invoice.clone());
    }

    /**
     * The held invoices a company may take, by serial number: those bought under its tax number,
     * and those with no buyer tax number (bought by a person).
     */
    public static List<JSONObject> heldFor(String taxRegNum) {
        List<JSONObject> held = new ArrayList<>();
        new TreeMap<>(INVOICES).forEach((serialNo, invoice) -> {
            String buyerTaxNo = invoice.getString("buyerTaxNo");
            if (buyerTaxNo == null || buyerTaxNo.equals(taxRegNum)) {
                held.add((JSONObject) invoice.clone());
            }
        });
        return held;
    }

    /** The invoice held under a serial number (a copy), or null. */
    public static JSONObject held(String serialNo) {
        JSONObject invoice = INVOICES.get(serialNo);
        return invoice == null ? null : JSON.parseObject(invoice.toJSONString());
    }

    /** An edited invoice replaces the one held under serialNo; it is held under the new serial "E" + serialNo, which is returned. */
    public static String edit(String serialNo, JSONObject invoice) {
        String newSerialNo = "E" + serialNo;
        INVOICES.remove(serialNo);
        invoice.put("serialNo", newSerialNo);
        hold(invoice);
        return newSerialNo;
    }

    /** The tax authority's register holds an issued invoice. */
    public static void issue(String invoiceCode, String invoiceNo, BigDecimal totalAmount) {
        REGISTER.put(invoiceCode + "/" + invoiceNo, totalAmount);
    }

    /** The serial numbers of the invoices linked to a bill (the number the cloud knows the bill by). */
    public static Set<String> linkedTo(String billId) {
        Set<String> serialNos = new TreeSet<>();
        LINKS.forEach((serialNo, bill) -> {
            if (bill.equals(billId)) {
                serialNos.add(serialNo);
            }
        });
        return serialNos;
    }

    public static JSONObject call(String api, JSONObject request) {
        switch (api) {
            case "query":
                return query(request);
            case "validate":
                return validate(request);
            case "deleteRelation":
                return deleteRelation(request);
            default:
                return answer("9999", "unknown api " + api, null);
        }
    }

    private static JSONObject query(JSONObject request) {
        JSONArray data = new JSONArray();
        JSONArray serialNos = request.getJSONArray("serialNos");
        if (serialNos != null) {
            for (Object serialNo : serialNos) {
                JSONObject invoice = INVOICES.get(String.valueOf(serialNo));
                if (invoice != null) {
                    data.add(invoice.clone());
                }
            }
        }
        return answer("0000", "", data);
    }

    private static JSONObject validate(JSONObject request) {
        String serialNo = request.getString("serialNo");
        JSONObject invoice = serialNo == null ? null : INVOICES.get(serialNo);
        if (invoice == null) {
            return answer("1001", "发票不存在：" + serialNo, null);
        }
        BigDecimal issued = REGISTER.get(invoice.getString("invoiceCode") + "/" + invoice.getString("invoiceNo"));
        boolean pass = issued != null && issued.compareTo(invoice.getBigDecimal("totalAmount")) == 0;
        JSONObject data = new JSONObject();
        data.put("isPass", pass);
        if (pass) {
            JSONObject checked = (JSONObject) invoice.clone();
            String newSerialNo = "V" + serialNo;
            checked.put("serialNo", newSerialNo);
            checked.put("checkStatus", "1");
            INVOICES.put(newSerialNo, checked);
            LINKS.put(newSerialNo, request.getString("billId"));
            data.put("serialNo", newSerialNo);
        }
        return answer("0000", "", data);
    }

    private static JSONObject deleteRelation(JSONObject request) {
        String billId = request.getString("billId");
        int count = 0;
        for (Map.Entry<String, String> link : LINKS.entrySet()) {
            if (link.getValue().equals(billId)) {
                LINKS.remove(link.getKey());
                count++;
            }
        }
        JSONObject data = new JSONObject();
        data.put("count", count);
        return answer("0000", "", data);
    }

    private static JSONObject answer(String errcode, String description, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", errcode);
        answer.put("description", description);
        answer.put("data", data);
        return answer;
    }
}
