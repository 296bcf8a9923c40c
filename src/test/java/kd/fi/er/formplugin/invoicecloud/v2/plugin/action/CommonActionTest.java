/*
 * Tests how the daily reimbursement bill handles invoice-cloud invoices, with one case on the
 * card-grid trip bill. It covers the cloud flag and button visibility, and buyer name and tax
 * checks that follow the cost company. It also covers invoice currency and rate, deletions that
 * cascade between invoice, item and expense rows, pool invoice reimbursement amounts, and missing
 * download addresses. Bills come either from the cloud's selection page (dailyWithInvoices) or
 * from seeded rows linked by entry ids and then reopened. Edits go through Host and results are
 * read back from the model with cmp and checks.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.notices;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest;
import kd.fi.er.formplugin.invoicecloud.v2.InvoiceCloudFixture;

import invoicecloud.InvoiceCloudServer;

/** Jobs I1 and I4 on the daily reimbursement bill: the invoice cloud state, the row rules and deletions. */
public class CommonActionTest {

    @BeforeEach
    void seed() {
        // A fresh fixture is needed for every test, because several tests delete and reseed
        // er_invoicecloudcfg rows or hold extra invoices on the server.
        InvoiceCloudFixture.seed();
    }

    /**
     * Returns compareTo, so 0 means numerically equal whatever the scale. For example, "802.30"
     * equals 802.3. A non-BigDecimal actual throws ClassCastException.
     */
    private static int cmp(String expected, Object actual) {
        return new BigDecimal(expected).compareTo((BigDecimal) actual);
    }

    private static List<String> checks(IDataModel model, int row) {
        // List.of rejects nulls, so both check flags must be set. The message goes through
        // String.valueOf, so a row with no message reads "null", which the train-ticket row relies
        // on.
        return List.of((String) model.getValue("passverifybuyername", row), (String) model.getValue("passverifybuyertaxno", row),
                String.valueOf(model.getValue("validatemessage", row)));
    }

    @Test
    void cloudStateAndBuyerChecksFollowTheCostCompany() {
        // Type "t" is the fixture's non-VAT train ticket. Its row later gets blank flags and no
        // message rather than failing checks.
        InvoiceCloudServer.hold(InvoiceCloudFixture.invoice("T1", "t", "5005", "2024-05-10", "55", "0", "0", "55"));
        FormView view = InvoiceCloudFixture.dailyWithInvoices("S1", "S2", "T1");
        IDataModel model = view.getModel();
        assertEquals(Boolean.TRUE, model.getValue("isenableinvoice"));
        assertEquals(Boolean.TRUE, view.getControlState("deleteattach", "visible"));
        assertEquals(Boolean.TRUE, view.getControlState("merge", "visible"));
        assertEquals(Boolean.FALSE, view.getControlState("mapinvoice", "visible"));
        assertEquals(Boolean.TRUE, view.getControlState("selectinvoice", "visible"));
        assertEquals(Boolean.FALSE, view.getControlState("selectinvoicenomerge1", "visible"));

        // Company 300's tax number differs from the buyer tax number 91440000HN held on S1 and S2.
        // Both VAT rows therefore fail both checks and carry the two messages joined together.
        Host.setValue(view, "costcompany", 300L);
        List<String> failed = List.of("0", "0", "发票抬头与企业名称不一致。，发票税号与企业税号不一致");
        assertEquals(failed, checks(model, 0));
        assertEquals(failed, checks(model, 1));
        assertEquals(List.of(" ", " ", "null"), checks(model, 2));

        // Switching back to 110 re-runs the checks, and row 0 passes with an empty message.
        Host.setValue(view, "costcompany", 110L);
        assertEquals(List.of("1", "1", ""), checks(model, 0));
    }

    @Test
    void groupCompaniesAreCheckedMemberByMember() {
        Host.seed("er_stdconfig", Map.of("key", "invoiceCloudConfigPattern", "value", "2"));
        // The existing 300 row is removed first, so only the group-style configuration with
        // "="-separated member names and tax numbers applies.
        DeleteServiceHelper.delete("er_invoicecloudcfg", new QFilter[]{new QFilter("org", "=", 300L)});
        Host.seed("er_invoicecloudcfg", Map.of("org", 300L, "enable", "1", "companyname", "华北公司=华南 公司", "taxregnum", "91110000HB=91440000XX"));
        JSONObject personal = InvoiceCloudFixture.invoice("P1", "10", "6006", "2024-05-10", "10", "0", "0", "10");
        // The buyer name is replaced and the buyer tax number dropped. The row is then not
        // checked, and gets blank flags and an empty message.
        personal.put("buyerName", "张三");
        personal.remove("buyerTaxNo");
        InvoiceCloudServer.hold(personal);
        FormView view = InvoiceCloudFixture.dailyWithInvoices("S1", "P1");
        Host.setValue(view, "costcompany", 300L);
        // Under pattern "2", S1's buyer name passes against the listed members, but its tax number
        // 91440000HN matches no listed tax number.
        assertEquals(List.of("1", "0", "发票税号与企业税号不一致"), checks(view.getModel(), 0));
        assertEquals(List.of(" ", " ", ""), checks(view.getModel(), 1));
    }

    @Test
    void aCostCompanyWithoutTheCloudClearsTheCloudInvoices() {
        Host.seed("bos_org", Map.of("id", 500L, "number", "XN", "name", "西南公司", "parent", 100L, "iscompany", true,
                "isaccounting", true, "basecurrency", 1L));
        // Org 500 gets no invoice-cloud configuration, and its automapinvoice parameter is "0",
        // which the last assertions expect the bill to adopt.
        ErExpenseBaseEditTest.parameter(500L, "automapinvoice", "0");
        FormView view = InvoiceCloudFixture.dailyWithInvoices("S1", "S2");
        IDataModel model = view.getModel();
        // Moving the cost company to 500 clears every invoice, item and expense row, shows one
        // notice, and turns the cloud flag off.
        Host.setValue(view, "costcompany", 500L);
        assertEquals(List.of("切换后的费用承担公司未启用发票云，即将清除发票相关信息。"), notices(view));
        assertEquals(0, model.getEntryRowCount("invoiceentry"));
        assertEquals(0, model.getEntryRowCount("invoiceitementry"));
        assertEquals(0, model.getEntryRowCount("expenseentryentity"));
        assertEquals(Boolean.FALSE, model.getValue("isenableinvoice"));
        assertEquals(Boolean.FALSE, view.getControlState("viewinvoice", "visible"));
        // without invoices the match switch follows the new company and may be changed again
        assertEquals(Boolean.FALSE, model.getValue("automapinvoice"));
        assertEquals(Boolean.TRUE, view.getControlState("automapinvoice", "enable"));
    }

    @Test
    void rowCurrencyDrivesTheRateAndTheConvertedAmounts() {
        Host.seed("bd_exrate", Map.of("cur", 2L, "orgcur", 1L, "excval", new BigDecimal("7.1")));
        FormView view = InvoiceCloudFixture.dailyWithInvoices("S1", "S2");
        IDataModel model = view.getModel();
        // Row 0 is S1 with total 113. At the seeded rate 7.1 it converts to 113 × 7.1 = 802.3, and
        // the rate cell becomes editable.
        Host.setValue(view, "invoicecurrency", 2L, 0);
        assertEquals(0, cmp("7.1", model.getValue("invexchangerate", 0)));
        assertEquals(0, cmp("802.30", model.getValue("currtotalamount", 0)));
        assertEquals(Boolean.TRUE, view.getControlState("invexchangerate", "enable:0"));
        assertEquals(Boolean.TRUE, view.getControlState("currtotalamount", "visible"));
        assertEquals(Boolean.TRUE, model.getValue("iscurrency"));
        // Withholding tax converts at the same rate: 10 × 7.1 = 71.
        Host.setValue(view, "invwithholdingtax", new BigDecimal("10"), 0);
        assertEquals(0, cmp("71.00", model.getValue("invcurwithholdingtax", 0)));

        // clearing the currency restores it
        Host.setValue(view, "invoicecurrency", null, 0);
        // Clearing the currency does not leave it empty: the row keeps currency 2, and its rate
        // cell stays editable.
        assertEquals(2L, ((DynamicObject) model.getValue("invoicecurrency", 0)).getPkValue());
        assertEquals(Boolean.TRUE, view.getControlState("invexchangerate", "enable:0"));

        // back in the bill currency: rate 1, cells locked, columns hidden as every row matches
        Host.setValue(view, "invoicecurrency", 1L, 0);
        // Currency 1 is the bill currency, so the rate becomes 1 and the cell locks. The converted
        // column hides because every row now matches the bill currency.
        assertEquals(0, cmp("1", model.getValue("invexchangerate", 0)));
        assertEquals(Boolean.FALSE, view.getControlState("invexchangerate", "enable:0"));
        assertEquals(Boolean.FALSE, view.getControlState("currtotalamount", "visible"));
        // Clearing it this time keeps the locked and hidden state, since the currency falls back
        // to the bill currency.
        Host.setValue(view, "invoicecurrency", null, 0);
        assertEquals(Boolean.FALSE, view.getControlState("invexchangerate", "enable:0"));
        assertEquals(Boolean.FALSE, view.getControlState("currtotalamount", "visible"));
    }

    @Test
    void aRateOfOneBetweenTwoCurrenciesMustBeEntered() {
        Host.seed("bd_exrate", Map.of("cur", 2L, "orgcur", 1L, "excval", BigDecimal.ONE));
        FormView view = InvoiceCloudFixture.dailyWithInvoices("S1");
        Host.setValue(view, "invoicecurrency", 2L, 0);
        // A looked-up rate of exactly 1 between two different currencies is not used. The rate and
        // the converted total are both left at 0, for the user to enter.
        assertEquals(0, cmp("0", view.getModel().getValue("invexchangerate", 0)));
        assertEquals(0, cmp("0", view.getModel().getValue("currtotalamount", 0)));
    }

    /** Expense 9001 (319, tax 13) matched to invoices 9101 (special, 113, tax 13) and 9102 (ordinary, 206, tax 6). */
    private static FormView nForOneBill() {
        // Expense item flagged isoffset, used by expense row 9001 below.
        Host.seed("er_expenseitemedit", Map.of("id", 70L, "number", "EI01", "name", "办公费", "isoffset", true));
        Map<String, Object> values = new HashMap<>(Map.of("applier", 10L, "org", 200L, "company", 110L, "costdept", 200L,
                "costcompany", 110L, "currency", 1L, "bizdate", "2024-05-10"));
        // Expense 319 is 113 + 206. Only the special invoice's tax of 13 is deductible, and
        // invoiceno_entry lists both invoice numbers separated by a comma.
        values.put("expenseentryentity", List.of(Map.of("id", 9001L, "expenseitem", 70L, "expenseamount", "319", "expeapproveamount", "319",
                "taxamount", "13", "deductibletax", "13", "invoiceno_entry", "1001,2002", "itemfrom", "1", "entrycurrency", 1L)));
        values.put("invoiceentry", List.of(
                Map.of("id", 9101L, "serialno", "S1", "invoiceno", "1001", "invoicetype", "4", "totalamount", "113", "offsetamount", "13",
                        "invoicefrom", "1", "invoicecurrency", 1L),
                Map.of("id", 9102L, "serialno", "S2", "invoiceno", "2002", "invoicetype", "10", "totalamount", "206", "invoicefrom", "1",
                        "invoicecurrency", 1L)));
        // Item rows link an invoice head to the expense through invoiceheadentryid and
        // itementryid. Only 9201, the special invoice's item, is marked as offset.
        values.put("invoiceitementry", List.of(
                Map.of("id", 9201L, "invoiceheadentryid", 9101L, "itementryid", 9001L, "excludeamount", "100", "invoiceitemtaxamout", "13",
                        "invoiceitemtaxrate", "0.13", "invoiceitemoffset", true),
                Map.of("id", 9202L, "invoiceheadentryid", 9102L, "itementryid", 9001L, "excludeamount", "200", "invoiceitemtaxamout", "6",
                        "invoiceitemtaxrate", "0.03", "invoiceitemoffset", false)));
        DynamicObject bill = Host.seed(InvoiceCloudFixture.DAILY, values);
        return Host.open(InvoiceCloudFixture.DAILY, bill.getPkValue(), "er");
    }

    @Test
    void deletingAnInvoiceAdjustsItsExpenseRowAndDeletingTheRowTakesItsInvoices() {
        FormView view = nForOneBill();
        IDataModel model = view.getModel();
        // Deleting S2 (206) leaves the expense at 319 − 206 = 113. Tax 13, rate 0.13 and offset
        // now come from the remaining item 9201, and 1001 is the only number left.
        Host.deleteRow(view, "invoiceentry", 1);
        assertEquals(0, cmp("113", model.getValue("expenseamount", 0)));
        assertEquals(0, cmp("113", model.getValue("expeapproveamount", 0)));
        assertEquals(0, cmp("13", model.getValue("taxamount", 0)));
        assertEquals(0, cmp("0.13", model.getValue("taxrate", 0)));
        assertEquals("1001", model.getValue("invoiceno_entry", 0));
        assertEquals(Boolean.TRUE, model.getValue("offset", 0));
        assertEquals(1, model.getEntryRowCount("invoiceitementry"));

        // Deleting the expense row removes every invoice head and item still linked to it.
        Host.deleteRow(view, "expenseentryentity", 0);
        assertEquals(0, model.getEntryRowCount("invoiceentry"));
        assertEquals(0, model.getEntryRowCount("invoiceitementry"));
    }

    @Test
    void importingNonDeductibleTaxAsTaxTakesItFromTheTax() {
        DeleteServiceHelper.delete("er_invoicecloudcfg", new QFilter[]{new QFilter("org", "=", 110L)});
        // Replaces company 110's configuration with one that sets nonoffsetimporttaxamount.
        Host.seed("er_invoicecloudcfg", Map.of("org", 110L, "enable", "1", "taxregnum", "91440000HN", "nonoffsetimporttaxamount", true));
        FormView view = nForOneBill();
        // Deleting S1 leaves only S2, with amount 206 and rate 0.03. With the flag set, the tax
        // amount becomes 0 even though S2's item carries 6 of tax, and offset follows item 9202 to
        // false.
        Host.deleteRow(view, "invoiceentry", 0);
        IDataModel model = view.getModel();
        assertEquals(0, cmp("206", model.getValue("expenseamount", 0)));
        assertEquals(0, cmp("0", model.getValue("taxamount", 0)));
        assertEquals(0, cmp("0.03", model.getValue("taxrate", 0)));
        assertEquals(Boolean.FALSE, model.getValue("offset", 0));
    }

    @Test
    void anInvoiceTakesItsGeneratedExpenseRowAlong() {
        FormView view = InvoiceCloudFixture.dailyWithInvoices("S1", "S2");
        IDataModel model = view.getModel();
        // On a bill built by importing, deleting S1 also removes the expense row generated for it.
        // This leaves one expense row of 206, one item row and an invoice count label of "1".
        Host.deleteRow(view, "invoiceentry", 0);
        assertEquals(1, model.getEntryRowCount("expenseentryentity"));
        assertEquals(0, cmp("206", model.getValue("expenseamount", 0)));
        assertEquals(1, model.getEntryRowCount("invoiceitementry"));
        assertEquals("1", view.getControlState("lbl_invoicecount", "text"));
    }

    @Test
    void onTheCardGridADeletedInvoiceTakesItsDetailOutOfTheTripAndHeadTotals() {
        String trip = "er_tripreimburse_cardgrid";
        FormView view = Host.open(trip, Host.seed(trip, Map.of("company", 110L, "costcompany", 110L, "currency", 1L,
                "tripentry", List.of(Map.of("startdate", "2024-05-08")))).getPkValue(), "er");
        // The head amount after importing is 113 + 206 = 319.
        InvoiceCloudFixture.importInvoices(view, "S1", "S2");
        IDataModel model = view.getModel();
        assertEquals(0, cmp("319", model.getValue("amount")));
        // Deleting S2 drops its detail row. The trip amount and both head totals fall to S1's 113.
        Host.deleteRow(view, "invoiceentry", 1);
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals(0, cmp("113", model.getValue("tripamount", 0)));
        assertEquals(0, cmp("113", model.getValue("amount")));
        assertEquals(0, cmp("113", model.getValue("approveamount")));
    }

    /** Pool invoices: 9101 (balance 100) matched 1:1 to expense 9001; 9102 (100) and 9103 (80) both to 9002. */
    private static FormView poolBill() {
        Map<String, Object> values = new HashMap<>(Map.of("applier", 10L, "org", 200L, "company", 110L, "costdept", 200L,
                "costcompany", 110L, "currency", 1L, "bizdate", "2024-05-10"));
        values.put("expenseentryentity", List.of(
                Map.of("id", 9001L, "expenseamount", "100", "expeapproveamount", "100", "entrycurrency", 1L),
                Map.of("id", 9002L, "expenseamount", "180", "expeapproveamount", "180", "entrycurrency", 1L)));
        // Three pool invoices with balances 100, 100 and 80. The item rows below link 9101 to
        // expense 9001, and both 9102 and 9103 to 9002.
        values.put("invoiceentry", List.of(pool(9101L, "100"), pool(9102L, "100"), pool(9103L, "80")));
        values.put("invoiceitementry", List.of(Map.of("id", 9201L, "invoiceheadentryid", 9101L, "itementryid", 9001L),
                Map.of("id", 9202L, "invoiceheadentryid", 9102L, "itementryid", 9002L),
                Map.of("id", 9203L, "invoiceheadentryid", 9103L, "itementryid", 9002L)));
        return Host.open(InvoiceCloudFixture.DAILY, Host.seed(InvoiceCloudFixture.DAILY, values).getPkValue(), "er");
    }

    private static Map<String, Object> pool(long id, String balance) {
        // A pool invoice row with the same value as original balance, reimbursement amount and
        // total. Its invoicefrom is "0" and it belongs to billing pool 77.
        return Map.of("id", id, "ispool", true, "billingpoolid", 77L, "invoicefrom", "0", "invoicecurrency", 1L,
                "oribalanceamount", balance, "poolreimburseamount", balance, "totalamount", balance);
    }

    @Test
    void poolInvoicesFollowTheApprovedAmountOfTheirExpense() {
        FormView view = poolBill();
        IDataModel model = view.getModel();
        // Lowering expense 9001's approved amount to 60 sets its single pool invoice to 60. The
        // converted amount is also 60 at the bill rate.
        Host.setValue(view, "expeapproveamount", new BigDecimal("60"), 0);
        assertEquals(0, cmp("60", model.getValue("poolreimburseamount", 0)));
        assertEquals(0, cmp("60.00", model.getValue("poolcurreimburseamount", 0)));
        // An approved amount of 150 exceeds the balance of 100, so the reimbursement stops at the
        // balance.
        Host.setValue(view, "expeapproveamount", new BigDecimal("150"), 0);
        assertEquals(0, cmp("100", model.getValue("poolreimburseamount", 0)));

        // N invoices for one expense: the first covers what the others do not
        Host.setValue(view, "expeapproveamount", new BigDecimal("120"), 1);
        // Expense 9002 approved at 120: invoice 9103 keeps its 80, and 9102 covers the rest, 120 −
        // 80 = 40.
        assertEquals(0, cmp("40", model.getValue("poolreimburseamount", 1)));
        assertEquals(0, cmp("80", model.getValue("poolreimburseamount", 2)));

        // more than the balance is refused unless excess reimbursement is allowed
        Host.setValue(view, "poolreimburseamount", new BigDecimal("90"), 2);
        // A value of 90 is above 9103's balance of 80, so it is refused and the row stays at 80.
        // Once isexcessreim is set on the row, the same 90 is accepted.
        assertEquals(0, cmp("80", model.getValue("poolreimburseamount", 2)));
        Host.setValue(view, "isexcessreim", true, 2);
        Host.setValue(view, "poolreimburseamount", new BigDecimal("90"), 2);
        assertEquals(0, cmp("90", model.getValue("poolreimburseamount", 2)));
    }

    @Test
    void deletingAnExpenseGivesEachOfItsPoolInvoicesItsBalanceBack() {
        Map<String, Object> values = new HashMap<>(Map.of("applier", 10L, "org", 200L, "company", 110L, "costdept", 200L,
                "costcompany", 110L, "currency", 1L, "bizdate", "2024-05-10", "automapinvoice", false));
        values.put("expenseentryentity", List.of(Map.of("id", 9002L, "expenseamount", "180", "expeapproveamount", "180", "entrycurrency", 1L,
                "invoiceandexpense", List.of(Map.of("invoiceentryid", 9102L), Map.of("invoiceentryid", 9103L)))));
        values.put("invoiceentry", List.of(pool(9102L, "100"), pool(9103L, "80")));
        FormView view = Host.open(InvoiceCloudFixture.DAILY, Host.seed(InvoiceCloudFixture.DAILY, values).getPkValue(), "er");
        IDataModel model = view.getModel();
        Host.setValue(view, "poolreimburseamount", new BigDecimal("30"), 0);
        Host.setValue(view, "poolreimburseamount", new BigDecimal("20"), 1);
        // After the amounts were cut to 30 and 20, deleting the expense restores each invoice to
        // its own balance: 100 and 80.
        Host.deleteRow(view, "expenseentryentity", 0);
        assertEquals(0, cmp("100", model.getValue("poolreimburseamount", 0)));
        assertEquals(0, cmp("80", model.getValue("poolreimburseamount", 1)));
    }

    @Test
    void anInvoiceWithoutADownloadAddressSaysSoOnItsLinks() {
        JSONObject noUrl = InvoiceCloudFixture.invoice("U1", "10", "3003", "2024-05-10", "50", "0", "0", "50");
        // With no download address held for U1, clicking the row's invaddr link yields one notice.
        noUrl.remove("downloadUrl");
        InvoiceCloudServer.hold(noUrl);
        FormView view = InvoiceCloudFixture.dailyWithInvoices("U1");
        Host.clickHyperLink(view, "invoiceentry", "invaddr", 0);
        String tip = "发票下载地址为空，无法下载。";
        assertEquals(List.of(tip), notices(view));

        // a purchase-receipt invoice's number links to the same address
        Map<String, Object> values = new HashMap<>(Map.of("applier", 10L, "org", 200L, "company", 110L, "costcompany", 110L, "currency", 1L));
        // This row has no download address at all, so clicking its invoice number link gives the
        // same notice as the invaddr link above.
        values.put("invoiceentry", List.of(Map.of("id", 9301L, "invoiceno", "3003", "invoicefrom", "3", "invoicecurrency", 1L)));
        FormView bill = Host.open(InvoiceCloudFixture.DAILY, Host.seed(InvoiceCloudFixture.DAILY, values).getPkValue(), "er");
        Host.clickHyperLink(bill, "invoiceentry", "invoiceno", 0);
        assertEquals(List.of(tip), notices(bill));
    }
}
