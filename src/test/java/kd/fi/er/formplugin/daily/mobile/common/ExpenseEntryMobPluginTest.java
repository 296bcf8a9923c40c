/*
 * Tests the expense and asset entries of the mobile bills through their detail pages. A test opens
 * a bill, taps an add button or a row to open a detail page, fills it with onPage and confirms. It
 * then checks the rows, derived amounts such as the loan offset and the payable, label texts and
 * visibility on the bill. Further tests cover the guard against opening a row twice, the page
 * chosen per bill type, the checks before adding, rows from an upstream bill, contract write-off
 * on a public bill, delete mode and folding the lists.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.notices;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.parameter;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.pickOnF7;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest;

/** Jobs M3-M4: expense and asset rows of the mobile bills through their detail pages. */
public class ExpenseEntryMobPluginTest {
    static final String FORM = "er_dailyreimbursebill_mob";

    @BeforeEach
    void start() {
        ErExpenseBaseEditTest.seedBase();
        Host.seed("er_expenseitemedit", Map.of("id", 70L, "number", "FY001", "name", "办公费"));
    }

    /**
     * A negative row reads a head field; any other row reads the entry field at that index.
     */
    static BigDecimal dec(IDataModel model, String field, int row) {
        return (BigDecimal) (row < 0 ? model.getValue(field) : model.getValue(field, row));
    }

    /**
     * Compares by value with compareTo, so 120 and 120.00 are equal; the message is built only on
     * failure.
     */
    static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
    }

    /** The user fills the page the bill showed last (field, value, ...) and taps its OK button. */
    static void onPage(FormView view, Object... values) {
        // Values alternate field name and value, so the count must be even; with none, the page is
        // confirmed as it stands.
        FormView page = Host.lastShown(view);
        for (int i = 0; i < values.length; i += 2) {
            Host.setValue(page, (String) values[i], values[i + 1]);
        }
        Host.click(page, "btnok");
    }

    /** An expense row added through the detail page. */
    static void addExpense(FormView view, String amount) {
        // The add button opens a detail page; only the amount is filled before confirming.
        Host.click(view, "btn_expense_add");
        onPage(view, "expenseamount", amount);
    }

    /**
     * Reads the given field from every row of the named entry, in row order.
     */
    static List<Object> flags(IDataModel model, String entry, String field) {
        return model.getEntryEntity(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    void detailPageRoundTripWritesOffTheLoanAndRefreshesTheLabels() {
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        // The parameter is written before ismultireimburser is turned on, which lets the
        // reimburser be picked later.
        parameter(110L, "multireimandcostdept", "1");
        Host.setValue(view, "ismultireimburser", true);
        int loan = Host.addRow(view, "writeoffmoney");
        // A loan write-off row with balance 100, offset against the expense added next.
        Host.setValue(view, "balanceamount", "100", loan);

        Host.click(view, "btn_expense_add");
        FormView detail = Host.lastShown(view);
        FormShowParameter shown = detail.getFormShowParameter();
        assertEquals("er_reimburse_expense_mb", shown.getFormId());
        assertEquals("费用明细", shown.getCaption());
        // The detail page receives the bill currency as text and the cost company as a Long.
        assertEquals("1", shown.getCustomParam("currency"));
        assertEquals(110L, (Long) shown.getCustomParam("costcompany"));
        assertEquals(110L, pk(detail.getModel(), "company", -1));
        assertEquals(1L, pk(detail.getModel(), "entrycurrency", -1));
        onPage(view, "expenseitem", 70L, "expenseamount", "120");

        assertEquals(1, model.getEntryRowCount("expenseentryentity"));
        assertEquals(70L, pk(model, "expenseitem", 0));
        // The expense is 120 and the loan offset is capped at the balance of 100, so 120 − 100 =
        // 20 remains to pay.
        assertAmount("120", dec(model, "expeapprovecurramount", 0));
        assertAmount("100", dec(model, "accloanamount", 0));
        assertAmount("100", dec(model, "curraccloanamount", 0));
        assertAmount("100", dec(model, "totaloffsetamount", -1));
        assertAmount("20", dec(model, "payamount", -1));
        assertAmount("20", dec(model, "receiveamount", 0));
        assertAmount("120", dec(model, "approveamount", -1));
        assertEquals("¥120.00", view.getControlState("label_expense_amount", "text"));
        assertEquals("¥100.00", view.getControlState("label_writeoff_amount", "text"));
        assertEquals("¥20.00", view.getControlState("label_account_amount", "text"));
        assertEquals(Boolean.TRUE, view.getControlState("flex_writeoff", "visible"));

        // Counts the pages shown so far, to tell whether a row tap opened a new one.
        int shownBefore = view.getShownForms().size();
        Host.clickRow(view, "expenseentryentity", 0);
        FormView edit = Host.lastShown(view);
        assertEquals(shownBefore + 1, view.getShownForms().size());
        // Tapping a saved row opens the detail page in edit mode for index 0; the row already has
        // a nonzero pk.
        assertEquals(0, (int) edit.getFormShowParameter().getCustomParam("index"));
        assertEquals(Boolean.TRUE, edit.getFormShowParameter().getCustomParam("entryedit"));
        assertNotEquals(0L, model.getEntryRowEntity("expenseentryentity", 0).getPkValue());
        // A second tap while the edit page is open shows nothing new.
        Host.clickRow(view, "expenseentryentity", 0);
        assertEquals(shownBefore + 1, view.getShownForms().size());

        assertAmount("120", dec(edit.getModel(), "expenseamount", -1));
        pickOnF7(edit, "reimburser", 10L);
        // Confirming the edit updates row 0 in place: 150 − 100 = 50 to pay.
        onPage(view, "expenseamount", "150");
        assertEquals(1, model.getEntryRowCount("expenseentryentity"));
        assertAmount("150", dec(model, "expeapprovecurramount", 0));
        assertEquals(10L, pk(model, "reimburser", 0));
        assertAmount("150", dec(model, "approveamount", -1));
        assertAmount("50", dec(model, "payamount", -1));
        assertEquals("¥150.00", view.getControlState("label_expense_amount", "text"));
        // Once the edit page has closed, a tap opens a page again.
        Host.clickRow(view, "expenseentryentity", 0);
        assertEquals(shownBefore + 2, view.getShownForms().size());
    }

    @Test
    void aStaleOpeningMarkLetsTheRowOpenAgain() {
        FormView view = Host.openNew(FORM, "er");
        addExpense(view, "80");
        // Two quick taps open only one page, so together with the add page the count is 2.
        Host.clickRow(view, "expenseentryentity", 0);
        Host.clickRow(view, "expenseentryentity", 0);
        assertEquals(2, view.getShownForms().size());
        // Backdating the opening mark by 5.1 seconds lets the next tap through.
        view.getPageCache().put("er_expense_showform_opening", String.valueOf(System.currentTimeMillis() - 5_100L));
        Host.clickRow(view, "expenseentryentity", 0);
        assertEquals(3, view.getShownForms().size());
    }

    @Test
    void addButtonPicksTheDetailPageByBillTypeAndNeedsCompanyAndCurrency() {
        // A loan bill uses its own detail page and passes no ismultireimburser param; its
        // confirmed amount becomes the row's receive amount.
        FormView loan = Host.openNew("er_dailyloanbill_mob", "er");
        Host.click(loan, "btn_expense_add");
        assertEquals("er_loan_expense_entry", Host.lastShown(loan).getFormShowParameter().getFormId());
        assertNull(Host.lastShown(loan).getFormShowParameter().getCustomParam("ismultireimburser"));
        onPage(loan, "expeapprovecurramount", "880");
        assertEquals(1, loan.getModel().getEntryRowCount("expenseentryentity"));
        assertAmount("880", dec(loan.getModel(), "receiveamount", 0));
        FormView pub = Host.openNew("er_publicreimbursebill_mob", "er");
        Host.click(pub, "btn_expense_add");
        // The public bill's page gets ismultireimburser as FALSE rather than no value.
        assertEquals("er_pub_reim_expense_mb", Host.lastShown(pub).getFormShowParameter().getFormId());
        assertEquals(Boolean.FALSE, Host.lastShown(pub).getFormShowParameter().getCustomParam("ismultireimburser"));

        FormView view = Host.openNew(FORM, "er");
        // Each click clears one more field: first currency, then cost company, then company.
        Host.setValue(view, "currency", null);
        Host.click(view, "btn_expense_add");
        Host.setValue(view, "costcompany", null);
        Host.click(view, "btn_expense_add");
        Host.setValue(view, "company", null);
        Host.click(view, "btn_expense_add");
        // The checks run company first, then cost company, then currency. The second click lacked
        // both currency and cost company but got the cost-company notice, and the third got the
        // company notice.
        assertEquals(List.of("未设置本位币，请联系管理员。", "费用承担公司为空，请联系管理员设置。", "申请人公司为空，请联系管理员设置。"),
                notices(view));
        // No detail page opens when a check fails.
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void loanRowsFromAnUpstreamBillPassTheSourceAndLockAdding() {
        // A saved loan bill whose single row came from source bill 1001, with one account row
        // paying payer 50.
        Object pk = Host.seed("er_dailyloanbill", Map.of("applier", 10L, "org", 200L, "company", 110L, "costdept", 200L,
                "costcompany", 110L, "currency", 1L, "billstatus", "A",
                "expenseentryentity", List.of(Map.of("sourcebillid", 1001L, "expeapprovecurramount", new BigDecimal("800"))),
                "accountentry", List.of(Map.of("payer", 50L, "accountcurrency", 1L, "accexchangerate", BigDecimal.ONE))))
                .getPkValue();
        FormView view = Host.open("er_dailyloanbill_mob", pk, "er");
        Host.clickRow(view, "expenseentryentity", 0);
        FormView detail = Host.lastShown(view);
        assertEquals("er_loan_expense_entry", detail.getFormShowParameter().getFormId());
        // The source id reaches the detail page as text.
        assertEquals("1001", detail.getFormShowParameter().getCustomParam("sourcebillid"));
        assertTrue(detail instanceof IMobileView);
        assertAmount("800", dec(detail.getModel(), "expeapprovecurramount", -1));
        // Confirming the page unchanged keeps the one row and its 800.
        onPage(view);
        assertEquals(1, view.getModel().getEntryRowCount("expenseentryentity"));
        assertAmount("800", dec(view.getModel(), "receiveamount", 0));
        assertAmount("800", dec(view.getModel(), "encashamount", -1));
        // Adding rows is locked while the bill's rows come from an upstream bill.
        assertEquals(Boolean.FALSE, view.getControlState("btn_expense_add", "visible"));
    }

    @Test
    void publicBillPaysItsEmployeeAndWritesOffContracts() {
        // Seeds payee 52 as the enabled default of employee 11, in currency 1.
        Host.seed("er_payeer", Map.of("id", 52L, "payer", 11L, "outpayer", "李四", "payeraccount", "6222000033334444",
                "isdefault", true, "enable", "1", "currency", 1L));
        FormView view = Host.openNew("er_publicreimbursebill_mob", "er");
        IDataModel model = view.getModel();
        Host.setValue(view, "billpayerid", 11L);
        // Write-off type 1 is set, then two contract rows carry balances 100 and 500.
        Host.setValue(view, "writeofftype", "1");
        for (String balance : new String[]{"100", "500"}) {
            Host.setValue(view, "contractbalance", balance, Host.addRow(view, "contractentry"));
        }
        addExpense(view, "300");
        // The row's payee defaults to employee 11's payee 52.
        assertEquals(52L, pk(model, "payer", 0));
        // The 300 expense is written off in contract row order, each row capped at its balance:
        // 100 from the first and the remaining 200 from the second.
        assertAmount("100", dec(model, "contractwriteoff", 0));
        assertAmount("200", dec(model, "contractwriteoff", 1));
        assertAmount("200", dec(model, "currcontractwriteoff", 1));
    }

    @Test
    void deleteModeFlagsTheRowsAndARowClickLeavesIt() {
        FormView view = Host.openNew(FORM, "er");
        addExpense(view, "10");
        addExpense(view, "20");
        // Delete mode sets every row's flag to 1 and swaps the delete label for the done label.
        Host.click(view, "label_expense_delete");
        assertEquals(List.of(1, 1), flags(view.getModel(), "expenseentryentity", "mobiledeldoneflag"));
        assertEquals(Boolean.FALSE, view.getControlState("label_expense_delete", "visible"));
        assertEquals(Boolean.TRUE, view.getControlState("label_expense_done", "visible"));
        Host.click(view, "label_expense_done");
        assertEquals(List.of(0, 0), flags(view.getModel(), "expenseentryentity", "mobiledeldoneflag"));
        Host.click(view, "label_expense_delete");
        // Tapping a row in delete mode clears the flags and shows the delete label again.
        Host.clickRow(view, "expenseentryentity", 1);
        assertEquals(List.of(0, 0), flags(view.getModel(), "expenseentryentity", "mobiledeldoneflag"));
        assertEquals(Boolean.TRUE, view.getControlState("label_expense_delete", "visible"));
    }

    @Test
    void eachBillFoldsItsOwnExpenseList() {
        FormView first = Host.openNew(FORM, "er");
        FormView second = Host.openNew(FORM, "er");
        // expenseflex and flex_arow both fold the expense list. Each bill keeps its own state, so
        // unfolding the first leaves the second folded.
        Host.click(first, "expenseflex");
        Host.click(second, "flex_arow");
        assertEquals(Boolean.FALSE, first.getControlState("expenseentryentity", "visible"));
        assertEquals(Boolean.FALSE, second.getControlState("expenseentryentity", "visible"));
        Host.click(first, "flex_arow");
        assertEquals(Boolean.TRUE, first.getControlState("expenseentryentity", "visible"));
    }

    @Test
    void assetDeleteModeSwitchesFlagsIconsAndTheAssetPageRefreshesTheTotal() {
        FormView view = Host.openNew("er_publicreimbursebill_mob", "er");
        IDataModel model = view.getModel();
        // The asset add button opens a mobile asset page.
        Host.click(view, "btn_asset_add");
        FormView assetPage = Host.lastShown(view);
        assertEquals("er_pub_reim_assetentry_mb", assetPage.getFormShowParameter().getFormId());
        assertEquals("资产信息", assetPage.getFormShowParameter().getCaption());
        assertTrue(assetPage instanceof IMobileView);
        onPage(view, "assetname", "笔记本电脑", "assetcurrexpenseamount", "6999");
        assertEquals(1, model.getEntryRowCount("assetentry"));
        assertEquals("笔记本电脑", model.getValue("assetname", 0));
        assertEquals(Boolean.TRUE, view.getControlState("assetflex", "visible"));
        assertEquals("¥6,999.00", view.getControlState("label_asset_amount", "text"));
        Host.click(view, "btn_asset_add");
        onPage(view, "assetcurrexpenseamount", "250.5");
        // 6999 + 250.5 = 7249.50 is shown in the total label.
        assertEquals("¥7,249.50", view.getControlState("label_asset_amount", "text"));

        // Delete mode flags every asset row, shows each row's delete icon and records the mode in
        // the page cache under the label's key.
        Host.click(view, "label_asset_delete");
        assertEquals(List.of(1, 1), flags(model, "assetentry", "assetmobiledeldoneflag"));
        assertEquals(Boolean.TRUE, view.getControlState("assetentry", "visible:1:image_asset_delete"));
        assertEquals(Boolean.TRUE, view.getControlState("label_asset_done", "visible"));
        assertEquals("true", view.getPageCache().get("label_asset_delete"));
        // Done clears the flags, hides the icons and removes the cache key.
        Host.click(view, "label_asset_done");
        assertEquals(List.of(0, 0), flags(model, "assetentry", "assetmobiledeldoneflag"));
        assertEquals(Boolean.FALSE, view.getControlState("assetentry", "visible:1:image_asset_delete"));
        assertNull(view.getPageCache().get("label_asset_delete"));
        // The asset arrow folds the asset list.
        Host.click(view, "flex_arow_asset");
        assertEquals(Boolean.FALSE, view.getControlState("assetentry", "visible"));
    }
}
