package kd.fi.er.formplugin.invoicecloud.v2;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest;

import invoicecloud.InvoiceCloudServer;

/**
 * The daily bill's base data (see ErExpenseBaseEditTest.seedBase), invoice types, the invoice
 * cloud enabled for company 110 (华南公司) and 300 (华北公司), and two invoices held by the cloud:
 * S1, a special VAT invoice of 113 (tax 13), issued; S2, an ordinary VAT invoice of 206 (tax 6).
 */
public final class InvoiceCloudFixture {
    public static final String DAILY = "er_dailyreimbursebill";

    private InvoiceCloudFixture() {
    }

    public static void seed() {
        ErExpenseBaseEditTest.seedBase();
        InvoiceCloudServer.clear();
        Host.seed("er_invoicetype", Map.of("id", 801L, "number", "4", "name", "增值税专用发票", "isvat", true, "isspecial", true));
        Host.seed("er_invoicetype", Map.of("id", 802L, "number", "10", "name", "增值税电子普通发票", "isvat", true, "isspecial", false));
        Host.seed("er_invoicetype", Map.of("id", 803L, "number", "t", "name", "火车票", "isvat", false, "isspecial", false));
        Host.seed("er_invoicecloudcfg", Map.of("org", 110L, "enable", "1", "taxregnum", "91440000HN"));
        Host.seed("er_invoicecloudcfg", Map.of("org", 300L, "enable", "1", "taxregnum", "91110000HB"));
        InvoiceCloudServer.hold(invoice("S1", "4", "1001", "2024-05-08", "113", "13", "0.13", "100"));
        InvoiceCloudServer.hold(invoice("S2", "10", "2002", "2024-05-09", "206", "6", "0.03", "200"));
        InvoiceCloudServer.issue("044001", "1001", new BigDecimal("113"));
    }

    /** An invoice as the cloud holds it, bought by 华南公司, with one item. */
    public static JSONObject invoice(String serialNo, String type, String no, String date, String total, String tax,
            String rate, String amount) {
        JSONObject item = new JSONObject(new HashMap<>(Map.of("goodsName", "*办公用品*" + no, "goodsCode", "G" + type, "detailAmount", amount,
                "taxRate", rate, "taxAmount", tax, "num", "1", "unitPrice", amount)));
        JSONObject invoice = new JSONObject(new HashMap<>(Map.of("serialNo", serialNo, "invoiceType", type, "invoiceNo", no, "invoiceDate", date,
                "totalAmount", total, "taxAmount", tax, "buyerName", "华南公司", "buyerTaxNo", "91440000HN", "salerName", "样例商贸")));
        invoice.put("invoiceCode", "04400" + no.charAt(0));
        invoice.put("downloadUrl", "https://invoice.example/" + serialNo + ".pdf");
        invoice.put("items", List.of(item));
        return invoice;
    }

    /** A new daily bill with the invoices chosen on the cloud's selection page. */
    public static FormView dailyWithInvoices(String... serialNos) {
        FormView view = Host.openNew(DAILY, "er");
        importInvoices(view, serialNos);
        return view;
    }

    /** Selects the invoices on the cloud's selection page and confirms. */
    public static void importInvoices(FormView view, String... serialNos) {
        Host.clickToolbar(view, "tbmain", "selectinvoice");
        FormView page = Host.lastShown(view);
        List<Object> listed = page.getModel().getEntryEntity("invoiceentry").stream().map(r -> r.get("serialno")).collect(Collectors.toList());
        Host.selectRows(page, "invoiceentry", Arrays.stream(serialNos).mapToInt(listed::indexOf).toArray());
        Host.click(page, "btnok");
    }
}
