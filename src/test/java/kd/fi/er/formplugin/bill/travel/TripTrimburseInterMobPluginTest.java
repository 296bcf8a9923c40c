/*
 * Checks the mobile trip reimbursement form with trip cards, page by page. The tests cover the
 * defaults of a new bill, the step bar with the checks "next" runs before leaving a step, and the
 * invoice step's gate on having a trip. They also cover cascades from org and cost company, the
 * applier, cost-company and project pickers, and amounts rolling up from a detail. Payees, loan
 * write-offs and drawn trip requests are added through pickers, and save and submit are checked
 * last. seed() and FORM are public so the trip order tests reuse the same base data and form.
 */
package kd.fi.er.formplugin.bill.travel;

import static kd.fi.er.formplugin.bill.NewTripReimburseBillUniqueFormPluginTest.assertAmount;
import static kd.fi.er.formplugin.bill.NewTripReimburseBillUniqueFormPluginTest.ids;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.notices;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.parameter;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.bill.NewTripReimburseBillUniqueFormPluginTest;

/** Jobs T1-T3, T5 and T7 on the mobile trip reimbursement with trip cards. */
public class TripTrimburseInterMobPluginTest {
    /**
     * Shared with the trip order tests, which open this form for their trip pages.
     */
    public static final String FORM = "er_tripreim_inter_mb";

    @BeforeEach
    void start() {
        seed();
    }

    /** NewTripReimburseBillUniqueFormPluginTest's base data; payee 51 of user 11; accounting org 120 in country 86 paid by 110. */
    public static void seed() {
        // Base data goes in first. Payee 51 belongs to user 11 and is picked once the applier
        // becomes 11. Org 120 has country 86, and its "paycompany" parameter of 110 drives the
        // pay-company cascade.
        NewTripReimburseBillUniqueFormPluginTest.seed();
        Host.seed("er_payeer", Map.of("id", 51L, "payer", 11L, "outpayer", "李四", "payeraccount", "6222000033334444",
                "payeraccountname", "李四", "enable", "1", "currency", 1L));
        Host.seed("bos_org", Map.of("id", 120L, "number", "HZ", "name", "华中公司", "parent", 100L, "iscompany", true, "isaccounting", true,
                "basecurrency", 1L, "country", 86L));
        parameter(120L, "paycompany", "110");
    }

    static String step(FormView view) {
        // The step index lives in the page cache as a string, so every comparison uses "0", "1"
        // and so on.
        return view.getPageCache().get("currentStep");
    }

    @Test
    void newBillTakesTheUserTheTripDefaultsAndAPayee() {
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        // A new bill takes org 200 and companies 110 from the user. Its one trip has user 10 as
        // traveller and 110 as cost company.
        assertEquals(200L, pk(model, "org", -1));
        assertEquals(110L, pk(model, "costcompany", -1));
        assertEquals(110L, pk(model, "paycompany", -1));
        assertEquals(1, model.getEntryRowCount("tripentry"));
        assertEquals(List.of(10L), ids(model.getValue("travelers", 0)));
        assertEquals(110L, pk(model, "entrycostcompany", 0));
        assertEquals(model.getValue("startdate", 0), model.getValue("startdatemob", 0));
        assertEquals(63L, model.getEntryEntity("entryentity").get(0).get("expenseitem_id"));
        // The default payee row is payee 50 of the applier, with account currency 1.
        assertEquals(50L, pk(model, "payer", 0));
        assertEquals("张三", model.getValue("payername", 0));
        assertEquals(1L, pk(model, "accountcurrency", 0));
        // The bill starts on step 0: base info shown, the trip panel and "pre" hidden. The step
        // bar data reports invoices off ("0") while no invoice-cloud setup exists.
        assertEquals("0", step(view));
        assertEquals(Boolean.TRUE, view.getControlState("flex_baseinfo", "visible"));
        assertEquals(Boolean.FALSE, view.getControlState("flex_trip", "visible"));
        assertEquals(Boolean.FALSE, view.getControlState("pre", "visible"));
        assertEquals(Map.of("currentStep", 0, "enableInvoice", "0"), view.getControlState("mobstepbar", "data"));
        assertEquals(List.of(), notices(view));
    }

    @Test
    void nextChecksTheStepLeftAndPreGoesBack() {
        FormView view = Host.openNew(FORM, "er");
        // Clearing the currency makes "next" stop on step 0 with a currency-required notice.
        Host.setValue(view, "currency", null);
        Host.click(view, "next");
        assertEquals(List.of("请填写币别。"), notices(view));
        assertEquals("0", step(view));
        Host.setValue(view, "currency", 1L);
        Host.click(view, "next");
        assertEquals("1", step(view));
        assertEquals(Boolean.TRUE, view.getControlState("flex_invoice", "visible"));
        assertEquals(Boolean.FALSE, view.getControlState("flex_baseinfo", "visible"));
        Host.click(view, "next");
        // Step 1 moves on without a check; the trip check runs when leaving step 2. Notices add
        // up, so this one is index 1 after the earlier currency notice.
        Host.click(view, "next");
        assertEquals("行程1：请填写出发地、目的地。", notices(view).get(1));
        assertEquals("2", step(view));
        Host.setValue(view, "from", 901L, 0);
        Host.setValue(view, "toadm", 902L, 0);
        // With from and to filled, the bill reaches step 3, and "pre" goes back one step.
        Host.click(view, "next");
        assertEquals("3", step(view));
        Host.click(view, "pre");
        assertEquals("2", step(view));
    }

    @Test
    void enteringTheInvoicesStepStartsTheAiImportWhichWantsATrip() {
        // Turns on the invoice cloud and AI auto-import for company 110, with AI trip generation
        // off. Entering the invoice step then requires a trip.
        Host.seed("er_invoicecloudcfg", Map.of("org", 110L, "enable", "1", "taxregnum", "91440000HN"));
        parameter(110L, "aiautoimport", "1");
        parameter(110L, "aigeneratetrip", "0");
        FormView view = Host.openNew(FORM, "er");
        // With no trip row left, "next" is refused on step 0. Once a row is added, the bill moves
        // to step 1 and the step bar reports invoices on ("1").
        Host.deleteRow(view, "tripentry", 0);
        Host.click(view, "next");
        assertEquals(List.of("请先编辑行程或先关联出差申请单。"), notices(view));
        assertEquals("0", step(view));
        Host.addRow(view, "tripentry");
        Host.click(view, "next");
        assertEquals("1", step(view));
        assertEquals(Map.of("currentStep", 1, "enableInvoice", "1"), view.getControlState("mobstepbar", "data"));
    }

    @Test
    void orgAndCostCompanyChangesCascade() {
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        // Cost company 120 brings its country 86 and, through its parameter, pay company 110, and
        // the trip's cost company follows.
        Host.setValue(view, "costcompany", 120L);
        assertEquals(86L, pk(model, "bdcountry", -1));
        assertEquals(110L, pk(model, "paycompany", -1));
        assertEquals(120L, pk(model, "entrycostcompany", 0));
        // Clearing the cost company does not take; 120 stays.
        Host.setValue(view, "costcompany", null);
        assertEquals(120L, pk(model, "costcompany", -1));

        // Two travellers set the multi-traveller flag. Moving to org 310 changes the company to
        // 300 and drops user 10 from the trip and the detail. Only user 11 is left, and one
        // "initTripEntry" client callback is sent.
        Host.setValue(view, "travelers", new Long[]{10L, 11L}, 0);
        assertEquals(Boolean.TRUE, model.getValue("istravelers"));
        Host.setValue(view, "org", 310L);
        assertEquals(300L, pk(model, "company", -1));
        assertEquals(List.of(11L), ids(model.getValue("travelers", 0)));
        assertEquals(List.of(11L), ids(model.getEntryEntity("entryentity").get(0).get("trip2travelers")));
        assertEquals(List.of("initTripEntry"), view.takeClientCallBacks());
    }

    @Test
    void theApplierIsPickedByOrgWithThePostsDepartment() {
        Host.seed("bos_org", Map.of("id", 201L, "number", "HN0101", "name", "华南销售一组", "parent", 200L));
        // User 11 has a post in org 310 and a part-time post in org 201 under 200.
        Host.seed("bos_user", Map.of("id", 11L, "name", "李四", "entryentity", List.of(Map.of("dpt", 310L), Map.of("dpt", 201L, "ispartjob", true))));
        FormView view = Host.openNew(FORM, "er");
        // The applier field returns no standard F7. It opens the mobile org-user picker instead.
        assertNull(Host.openF7(view, "applier", -1));
        FormView picker = Host.lastShown(view);
        assertEquals("er_orguser_select_mb", picker.getFormShowParameter().getFormId());
        // the posts in org 200 and below, the applier's marked
        assertEquals(List.of(10L, 11L), picker.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("user_id")).collect(Collectors.toList()));
        // Row 0, the current applier, comes preselected.
        assertEquals(0, ((EntryGrid) picker.getControl("entryentity")).getSelectRows()[0]);
        Host.selectRows(picker, "entryentity", 1);
        Host.click(picker, "btnok");
        IDataModel model = view.getModel();
        // Picking user 11 takes org 201 from the part-time post, company 110, and user 11's payee
        // 51.
        assertEquals(11L, pk(model, "applier", -1));
        assertEquals(201L, pk(model, "org", -1));
        assertEquals(110L, pk(model, "company", -1));
        assertEquals(51L, pk(model, "payer", 0));
    }

    @Test
    void costCompanyAndProjectPickersReadTheBillWhenTheyOpen() {
        Host.seed("bd_project", Map.of("id", 71L, "enable", "1"));
        // Project 72 names member 11 and is not listed for applier 10. Project 71 has no member
        // and is the only one offered.
        Host.seed("bd_project", Map.of("id", 72L, "enable", "1", "member", 11L));
        FormView view = Host.openNew(FORM, "er");
        assertEquals(List.of(110L), NewTripReimburseBillUniqueFormPluginTest.f7(view, "costcompany", -1));
        assertEquals(List.of(71L), NewTripReimburseBillUniqueFormPluginTest.f7(view, "headproject", -1));
    }

    @Test
    void detailAmountsReachTheTripTheHeadAndThePayee() {
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        // Editing detail row 0 sets every rolled-up amount to the same 500 while no loan or other
        // trip is present. The account label shows it formatted with the currency sign and two
        // decimals.
        Host.setValue(view, "orientryamount", new BigDecimal("500"), 0);
        assertAmount("500", model.getValue("tripamount", 0));
        assertAmount("500", model.getValue("amount"));
        assertAmount("500", model.getValue("encashamount"));
        assertAmount("500", model.getValue("receiveamount", 0));
        assertAmount("500", model.getValue("notpayamount"));
        assertEquals("¥500.00", view.getControlState("label_account_amount", "text"));
    }

    /** The rows a page lists: the pks of a field of its entry. */
    static List<Object> listed(FormView page, String field) {
        // Reads "<field>_id", so the field must be a base-data reference; rows keep the picker's
        // order.
        return page.getModel().getEntryEntity("entryentity").stream().map(r -> r.get(field + "_id")).collect(Collectors.toList());
    }

    @Test
    void payeesPickedBecomeAccountRowsAndARowIsEditedInItsPage() {
        // Payee 52 is enabled and payee 53 is disabled, so the picker offers 50 and 52 only.
        Host.seed("er_payeer", Map.of("id", 52L, "payer", 10L, "outpayer", "张三", "payeraccount", "6222000055556666", "enable", "1"));
        Host.seed("er_payeer", Map.of("id", 53L, "payer", 10L, "outpayer", "张三", "payeraccount", "6222000077778888", "enable", "0"));
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        Host.click(view, "add_account");
        FormView picker = Host.lastShown(view);
        assertEquals(List.of(50L, 52L), listed(picker, "payer"));
        Host.selectRows(picker, "entryentity", 0, 1);
        Host.click(picker, "btnok");
        // The default row stays as row 0. The two picked payees are appended, so payee 52 lands on
        // row 2.
        assertEquals(3, model.getEntryRowCount("accountentry"));
        assertEquals("6222000055556666", model.getValue("payeraccount", 2));
        assertEquals(52L, pk(model, "payer", 2));

        Host.clickRow(view, "accountentry", 2);
        // The row's detail form changes the payee name only; the account number stays.
        Host.click(view, "recdetailinfo");
        FormView info = Host.lastShown(view);
        Host.setValue(info, "payername", "张三（工资卡）");
        Host.click(info, "btnok");
        assertEquals("张三（工资卡）", model.getValue("payername", 2));
        assertEquals("6222000055556666", model.getValue("payeraccount", 2));

        // When paying by head, the bill allows one payee row. With a row already present,
        // "add_account" is refused.
        Host.setValue(view, "ispaybyhead", true);
        Host.click(view, "add_account");
        assertEquals(List.of("按表头付款单据只允许录入一条收款信息。"), notices(view));
    }

    @Test
    void drawnLoansAreWrittenOffOpenInViewModeAndLeaveWithTheApplier() {
        // Only loan 701 is offered. 702 has a different status, 703 has no balance, and 704
        // belongs to user 11.
        Host.seed("er_dailyloanbill", Map.of("id", 701L, "billno", "JK701", "billstatus", "E", "applier", 10L, "currency", 1L,
                "balanceamount", new BigDecimal("300")));
        Host.seed("er_dailyloanbill", Map.of("id", 702L, "billno", "JK702", "billstatus", "A", "applier", 10L, "currency", 1L,
                "balanceamount", new BigDecimal("100")));
        Host.seed("er_dailyloanbill", Map.of("id", 703L, "billno", "JK703", "billstatus", "E", "applier", 10L, "currency", 1L));
        Host.seed("er_dailyloanbill", Map.of("id", 704L, "billno", "JK704", "billstatus", "E", "applier", 11L, "currency", 1L,
                "balanceamount", new BigDecimal("100")));
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        Host.setValue(view, "orientryamount", new BigDecimal("500"), 0);
        Host.click(view, "add_loan");
        FormView picker = Host.lastShown(view);
        assertEquals(List.of(701L), listed(picker, "bill"));
        Host.selectRows(picker, "entryentity", 0);
        Host.click(picker, "btnok");
        assertEquals(1, model.getEntryRowCount("clearloanentry"));
        assertEquals("JK701", model.getValue("loanbillno", 0));
        assertAmount("300", model.getValue("loanclearamount", 0));
        // The 300 written off from 701 comes out of the 500 claimed: 500 - 300 = 200 still to pay
        // out.
        assertAmount("200", model.getValue("encashamount"));

        // The loan number link opens the mobile loan bill read-only.
        Host.clickHyperLink(view, "clearloanentry", "loanbillno", 0);
        FormView loan = Host.lastShown(view);
        assertEquals("er_dailyloanbill_mob", loan.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.VIEW, loan.getFormShowParameter().getStatus());
        assertEquals("JK701", loan.getModel().getValue("billno"));

        // Changing the applier clears the loan rows, so encash returns to 500, and switches the
        // payee to user 11's 51.
        Host.setValue(view, "applier", 11L);
        assertEquals(0, model.getEntryRowCount("clearloanentry"));
        assertAmount("500", model.getValue("encashamount"));
        assertEquals(51L, pk(model, "payer", 0));
    }

    @Test
    void drawnRequestsBringTheirTripsInDateOrder() {
        Host.seed("er_tripreqbill", Map.of("id", 801L, "billno", "TR801", "billstatus", "E", "applier", 10L, "company", 110L, "currency", 1L,
                "tripentry", List.of(Map.of("from", 901L, "to", 902L, "startdate", "2024-05-08", "enddate", "2024-05-09"))));
        // Request 802 has a different status and is not offered.
        Host.seed("er_tripreqbill", Map.of("id", 802L, "billno", "TR802", "billstatus", "A", "applier", 10L, "company", 110L));
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        Host.click(view, "flex_add_apply");
        FormView picker = Host.lastShown(view);
        assertEquals(List.of(801L), listed(picker, "bill"));
        Host.clickRow(picker, "entryentity", 0);
        Host.click(picker, "btnok");
        // The drawn request's trip takes row 0 next to the default trip, copying its route and
        // start date and its bill number TR801.
        assertEquals(2, model.getEntryRowCount("tripentry"));
        assertEquals(901L, pk(model, "from", 0));
        assertEquals(model.getValue("startdate", 0), model.getValue("startdatemob", 0));
        assertEquals("TR801", model.getValue("applybillno", 0));
        assertEquals(List.of("initTripEntry"), view.takeClientCallBacks());
    }

    @Test
    void saveNeedsTheTripCostOrgsAndSubmitShowsTheList() {
        // Sets a cost-sharing display parameter for company 110 before the save is tried.
        parameter(110L, "expenseassumeshowtypes", "2");
        FormView view = Host.openNew(FORM, "er");
        Host.setValue(view, "entrycostcompany", null, 0);
        // Saving without a trip cost company fails and stores no card-grid rows.
        assertFalse(Host.operate(view, "save").isSuccess());
        assertTrue(Store.list("er_tripreimburse_cardgrid").isEmpty());
        Host.setValue(view, "entrycostcompany", 110L, 0);
        // After a successful submit, the bill list for this form opens under the app id shown.
        assertTrue(Host.operate(view, "submit").isSuccess());
        ListShowParameter list = (ListShowParameter) Host.lastShown(view).getFormShowParameter();
        assertEquals(FORM, list.getBillFormId());
        assertEquals("18XD+/5EDN8X", list.getAppId());
        assertEquals(List.of("initTripEntry"), view.takeClientCallBacks());
    }
}
