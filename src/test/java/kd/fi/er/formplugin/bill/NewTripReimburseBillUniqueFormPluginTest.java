/*
 * Drives the card-grid trip reimbursement form through the `Host` harness. Each test seeds data,
 * then opens a new, saved or pushed bill and works it with value changes, toolbar clicks and row
 * operations. It then checks model values, control states, notices and stored records. `seed` runs
 * before every test and adds cities, four trip expense items and one exchange rate on top of the
 * shared base data. `bill()` builds on that seed by filling the header, and the public static
 * helpers (`f7`, `ids`, `assertAmount`, `seed`, `bill`) can be called from other test classes, as
 * the mobile trip-page tests do.
 */
package kd.fi.er.formplugin.bill;

import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.notices;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.parameter;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest;

/** Jobs T1-T4 on the PC trip reimbursement (card grid): new bill, step entry, field rules, trip rows. */
public class NewTripReimburseBillUniqueFormPluginTest {
    /**
     * Form id used both to open the form and as the store key under which saved bills are listed.
     */
    static final String FORM = "er_tripreimburse_cardgrid";

    /** Cities 901 北京, 902 上海; trip items 61 飞机 (orders of type 1), 63 补助 (default), 64 住宿 (type 2), 65 (quota); USD at 7. */
    @BeforeEach
    void start() {
        // Runs before each test, so every test starts from the same seeded records.
        seed();
    }

    /**
     * The shared base is seeded first and the records below are added to it. The rate of 7 from
     * currency 2 to currency 1 is what the foreign-currency tests depend on: for example, 100 at
     * rate 7 gives 700.
     */
    public static void seed() {
        ErExpenseBaseEditTest.seedBase();
        Host.seed("bd_admindivision", Map.of("id", 901L, "name", "北京"));
        Host.seed("bd_admindivision", Map.of("id", 902L, "name", "上海"));
        // Item 61 carries a 9 tax rate and isoffset true, which the tax test relies on: 109 splits
        // into 100 net and 9 tax, and the 9 is deductible.
        Host.seed("er_tripexpenseitem", Map.of("id", 61L, "number", "T01", "name", "飞机", "vehicle", "1", "taxrate", new BigDecimal("9"),
                "isoffset", true, "operationtype", "1"));
        Host.seed("er_tripexpenseitem", Map.of("id", 63L, "number", "T03", "name", "补助", "isdefault", true, "operationtype", "7"));
        Host.seed("er_tripexpenseitem", Map.of("id", 64L, "number", "T04", "name", "住宿", "operationtype", "2"));
        // Item 65 is the only one flagged isreimburseamountctl. The trip-item F7 test expects this
        // item to drop out once the company parameter is "1,4" and the trip has two travellers.
        Host.seed("er_tripexpenseitem", Map.of("id", 65L, "number", "T05", "name", "市内交通", "isreimburseamountctl", true));
        Host.seed("bd_exrate", Map.of("cur", 2L, "orgcur", 1L, "excval", new BigDecimal("7")));
    }

    /** A new bill of applier 10 in company 110, cost dept 200, in CNY. */
    public static FormView bill() {
        FormView view = Host.openNew(FORM, "er");
        // Header values are set one at a time in this order through the host. Tests then expect
        // org and costdept 200, company and costcompany 110, and currency 1.
        for (Object[] value : new Object[][]{{"applier", 10L}, {"org", 200L}, {"company", 110L}, {"costdept", 200L},
            {"costcompany", 110L}, {"currency", 1L}}) {
            Host.setValue(view, (String) value[0], value[1]);
        }
        return view;
    }

    /**
     * Reads a detail-level field: `row` is the detail row inside trip row `trip`. A field holding
     * a non-BigDecimal value fails the cast.
     */
    static BigDecimal amount(IDataModel model, String field, int row, int trip) {
        return (BigDecimal) model.getValue(field, row, trip);
    }

    public static void assertAmount(String expected, Object actual) {
        // `compareTo` ignores scale, so "700" matches 700.00. A null actual throws
        // NullPointerException rather than failing the assertion. The message shows both sides.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    public static List<Object> ids(Object multi) {
        // Maps a multi-select base-data collection to the id of each row, keeping row order, so
        // travellers {10, 11} compare equal to List.of(10L, 11L).
        return ((DynamicObjectCollection) multi).stream().map(r -> r.get("fbasedataid_id")).collect(Collectors.toList());
    }

    /** The records the F7 of a field lists when the user opens it on a row (-1: the header). */
    public static List<Object> f7(FormView view, String field, int row) {
        // The F7 opened for the field is read back as the last shown view. The cast fails if that
        // view is not a list, and `getListRows(null)` keys are returned in list order.
        Host.openF7(view, field, row);
        return ((ListView) Host.lastShown(view)).getListRows(null).stream().map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList());
    }

    static String today() {
        // Gives the ISO yyyy-MM-dd form, the same shape `day` produces, so dates compare as
        // strings without their time part.
        return LocalDate.now().toString();
    }

    static String day(Object date) {
        // A new formatter is made per call because SimpleDateFormat keeps mutable state.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    @Test
    void newBillHasOneTripWithItsDefaultExpenseRow() {
        // The bizitem custom parameter is given by number and must resolve to id 20. The company
        // parameter ordertripreimburse is "1" for company 110. The bill must open with one trip
        // and one default detail (63, the only isdefault item) at rate 1 in currency 1, and must
        // not be marked changed.
        Host.seed("er_bizitem", Map.of("id", 20L, "number", "InternationalTravel", "name", "国际差旅"));
        parameter(110L, "ordertripreimburse", "1");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(FORM);
        parameter.setCustomParam("bizitem", "InternationalTravel");
        FormView view = FormView.open(parameter, null);
        IDataModel model = view.getModel();
        assertEquals(20L, pk(model, "bizitem", -1));
        assertEquals(Boolean.TRUE, model.getValue("iscurrency"));
        assertEquals(1, model.getEntryRowCount("tripentry"));
        assertEquals(List.of(10L, 200L, 110L, 110L, 1L), Stream.of("applier", "org", "company", "costcompany", "currency")
                .map(f -> pk(model, f, -1)).collect(Collectors.toList()));
        assertEquals(List.of(10L), ids(model.getValue("travelers", 0)));
        assertEquals(200L, pk(model, "entrycostdept", 0));
        // Null, not FALSE: the test expects no visible state to have been set on chooseorder at
        // all.
        assertNull(view.getControlState("chooseorder", "visible"));
        assertEquals(today(), day(model.getValue("startdate", 0)));
        assertEquals(today(), day(model.getValue("enddate", 0)));
        DynamicObjectCollection details = model.getEntryEntity("entryentity");
        assertEquals(List.of(63L), details.stream().map(d -> d.get("expenseitem_id")).collect(Collectors.toList()));
        assertEquals("0", details.get(0).get("detailquotetype"));
        assertAmount("1", details.get(0).get("exchangerate"));
        assertEquals(today(), day(details.get(0).get("travelhappendate")));
        assertEquals(1L, details.get(0).get("entrycurrency_id"));
        assertEquals("1", model.getValue("loanchecktype"));
        assertFalse(model.getDataChanged());
    }

    static String step(FormView view) {
        // The page cache holds the step as a string ("1" to "3"), while the navigation bar data
        // holds it as an integer.
        return view.getPageCache().get("currentStep");
    }

    @Test
    void nextChecksTheStepBeforeShowingTheNextOne() {
        // The stepformfilling config turns on step mode. Step 1 shows advconap3, hides the trip
        // panel and disables pre.
        Host.seed("er_stdconfig", Map.of("key", "stepformfilling", "value", "true"));
        FormView view = Host.openNew(FORM, "er");
        assertEquals("1", step(view));
        assertEquals(1, view.getModel().getValue("enablestep"));
        assertEquals(Boolean.TRUE, view.getControlState("advconap3", "visible"));
        assertEquals(Boolean.FALSE, view.getControlState("tripflexpanelap", "visible"));
        assertEquals(Boolean.FALSE, view.getControlState("pre", "enable"));
        assertEquals(Map.of("currentStep", 1, "enableInvoice", "0"), view.getControlState("ertripinternavigationbar", "data"));

        // With the currency cleared, next must report the missing currency and stay on step 1.
        // Restoring the currency lets it move to step 2.
        Host.setValue(view, "currency", null);
        Host.clickToolbar(view, "tbmain", "next");
        assertEquals(List.of("请填写币别。"), notices(view));
        assertEquals("1", step(view));

        Host.setValue(view, "currency", 1L);
        Host.clickToolbar(view, "tbmain", "next");
        assertEquals("2", step(view));
        assertEquals(Boolean.TRUE, view.getControlState("order_advconap", "visible"));
        assertEquals(Boolean.FALSE, view.getControlState("advconap3", "visible"));
        assertEquals(Boolean.TRUE, view.getControlState("pre", "enable"));
        Host.clickToolbar(view, "tbmain", "next");
        assertEquals("3", step(view));
        assertEquals(Boolean.TRUE, view.getControlState("tripflexpanelap", "visible"));
        Host.clickToolbar(view, "tbmain", "next");
        // Trip 1 has no departure or destination, so step 3 refuses to advance. The message is
        // read at index 1 of the view's notices.
        assertEquals("行程1：请填写出发地、目的地。", notices(view).get(1));
        assertEquals("3", step(view));
        // pre moves back from step 3 to step 2.
        Host.clickToolbar(view, "tbmain", "pre");
        assertEquals("2", step(view));
    }

    @Test
    void detailAmountAtItsRateGivesTheTripAndHeadTotals() {
        FormView view = bill();
        IDataModel model = view.getModel();
        // Worked rollup: currency 2 at rate 7 and original 100 give entryamount 700. Approved
        // original stays 100 and approved local is 700. Trip amount, header amount, approveamount
        // and encashamount all become 700, and the trip abstract ends with ¥700.00.
        model.setValue("entrycurrency", 2L, 0, 0);
        model.setValue("exchangerate", new BigDecimal("7"), 0, 0);
        model.setValue("orientryamount", new BigDecimal("100"), 0, 0);
        assertAmount("700", amount(model, "entryamount", 0, 0));
        assertAmount("100", amount(model, "orientryappamount", 0, 0));
        assertAmount("700", amount(model, "entryappamount", 0, 0));
        assertAmount("700", model.getValue("tripamount", 0));
        assertAmount("700", model.getValue("amount"));
        assertAmount("700", model.getValue("approveamount"));
        assertAmount("700", model.getValue("encashamount"));
        assertTrue(((String) model.getValue("tripabstract", 0)).endsWith(" ¥700.00"));

        // The summary control only carries data after client callbacks are delivered. It holds the
        // total and one entry per expense item name.
        Host.deliverClientCallBacks(view);
        Map<?, ?> summary = (Map<?, ?>) view.getControlState("summaryamountinfo", "data");
        assertEquals("¥700.00", summary.get("total"));
        assertEquals(List.of(Map.of("name", "补助", "amount", "¥700.00")), summary.get("items"));
        // A later amount change queues exactly one callback, intertripsum, which stays pending
        // until taken or delivered.
        model.setValue("orientryamount", new BigDecimal("50"), 0, 0);
        assertEquals(List.of("intertripsum"), view.takeClientCallBacks());
    }

    @Test
    void tripsAddedOrInsertedTakeTheirDefaultsAndDeletedOnesLeaveTheTotals() {
        // Company 110 gets expenseassumeshowtypes "2". With it, the test expects the header
        // costdept to follow the trip that moves to the front after a deletion.
        parameter(110L, "expenseassumeshowtypes", "2");
        FormView view = bill();
        IDataModel model = view.getModel();
        // Trip 0's end date is set so the next trip's start date can be checked against it.
        Host.setValue(view, "enddate", "2024-05-09", 0);
        // `addRow` returns the new row index 1. The new trip starts on the previous trip's end
        // date and copies traveller 10 and cost dept 200. Its default detail gets item 63, dept
        // 200, currency 1 and traveller 10.
        assertEquals(1, Host.addRow(view, "tripentry"));
        assertEquals(model.getValue("enddate", 0), model.getValue("startdate", 1));
        assertEquals(List.of(10L), ids(model.getValue("travelers", 1)));
        assertEquals(200L, pk(model, "entrycostdept", 1));
        DynamicObject detail = model.getEntryRowEntity("tripentry", 1).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(63L, detail.get("expenseitem_id"));
        assertEquals(200L, detail.get("travelcostdept_id"));
        assertEquals(1L, detail.get("entrycurrency_id"));
        assertEquals(List.of(10L), ids(detail.get("trip2travelers")));

        // Clicking labelap12 with trip 0 selected inserts a trip right after it, giving three
        // trips. The inserted trip has one detail and starts on trip 0's end date.
        Host.clickRow(view, "tripentry", 0);
        Host.click(view, "labelap12");
        assertEquals(3, model.getEntryRowCount("tripentry"));
        assertEquals(1, model.getEntryRowEntity("tripentry", 1).getDynamicObjectCollection("entryentity").size());
        assertEquals(model.getValue("enddate", 0), model.getValue("startdate", 1));

        // 300 on trip 0 plus 200 on trip 2 gives 500. Deleting trip 0 leaves 200, and the old trip
        // 1, with cost dept 210, becomes the first trip and sets the header costdept.
        model.setValue("orientryamount", new BigDecimal("300"), 0, 0);
        model.setValue("orientryamount", new BigDecimal("200"), 0, 2);
        Host.setValue(view, "entrycostdept", 210L, 1);
        assertAmount("500", model.getValue("amount"));
        Host.deleteRow(view, "tripentry", 0);
        assertAmount("200", model.getValue("amount"));
        assertEquals(210L, pk(model, "costdept", -1));
        Host.deliverClientCallBacks(view);
        assertEquals("¥200.00", ((Map<?, ?>) view.getControlState("summaryamountinfo", "data")).get("total"));
        // After the deletion, trip 1 is the former trip 2 holding the 200 detail. Removing its
        // only detail brings both the trip amount and the header amount to 0.
        Host.clickRow(view, "tripentry", 1);
        Host.deleteRow(view, "entryentity", 0);
        assertAmount("0", model.getValue("tripamount", 1));
        assertAmount("0", model.getValue("amount"));
    }

    @Test
    void tripFieldsAreMirroredAndCopiedToTheirDetails() {
        FormView view = bill();
        IDataModel model = view.getModel();
        // A second detail is added to trip 0 so the copy of the cost dept can be seen on both
        // detail rows. `from`/`fromadm` and `to`/`toadm` mirror each other in both directions.
        Host.addRow(view, "entryentity");
        Host.setValue(view, "from", 901L, 0);
        Host.setValue(view, "toadm", 902L, 0);
        assertEquals(901L, pk(model, "fromadm", 0));
        assertEquals(902L, pk(model, "to", 0));
        Host.setValue(view, "entrycostdept", 210L, 0);
        assertEquals(210L, pk(model, "travelcostdept", 0));
        assertEquals(210L, model.getEntryEntity("entryentity").get(1).get("travelcostdept_id"));
        assertEquals(210L, pk(model, "quotadept", 0));
        // After tripexpenseitem 65 is set on row 0, the test expects row 1 to carry 65 as
        // travelexpenseitem with quotadept 200 rather than the trip's 210.
        Host.setValue(view, "tripexpenseitem", 65L, 0);
        assertEquals(65L, pk(model, "travelexpenseitem", 1));
        assertEquals(200L, pk(model, "quotadept", 1));

        // One traveller who is the applier leaves istravelers false. Two travellers set it true,
        // and the count 2 and both ids are copied to every detail. The abstract then lists the
        // route and the travellers' names joined with 、.
        Host.setValue(view, "travelers", new Long[]{10L}, 0);
        assertEquals(Boolean.FALSE, model.getValue("istravelers"));
        Host.setValue(view, "travelers", new Long[]{10L, 11L}, 0);
        assertEquals(Boolean.TRUE, model.getValue("istravelers"));
        assertEquals(2, model.getValue("travelerscount", 0));
        for (DynamicObject detail : model.getEntryEntity("entryentity")) {
            assertEquals(List.of(10L, 11L), ids(detail.get("trip2travelers")));
            assertEquals(2, detail.get("trip2travelerscount"));
        }
        assertTrue(((String) model.getValue("tripabstract", 0)).contains(" 北京→上海 张三、李四 ¥0.00"));
        // the trip-item F7: unfiltered for a company without parameters; with "1,4" and two travellers the quota item drops out
        Host.openF7(view, "tripexpenseitem", 0);
        assertEquals(List.of(61L, 63L, 64L, 65L), ((ListView) Host.lastShown(view)).getListRows(null).stream()
                .map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList()));
        parameter(110L, "empquotaapplicablebill", "1,4");
        Host.openF7(view, "tripexpenseitem", 0);
        assertEquals(List.of(61L, 63L, 64L), ((ListView) Host.lastShown(view)).getListRows(null).stream()
                .map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList()));
    }

    @Test
    void costCompanyAndProjectPickersReadTheBillWhenTheyOpen() {
        // Of two enabled projects, the header project picker lists only 71, the one without a
        // member. Both company pickers list only company 110.
        Host.seed("bd_project", Map.of("id", 71L, "enable", "1"));
        Host.seed("bd_project", Map.of("id", 72L, "enable", "1", "member", 11L));
        FormView view = Host.openNew(FORM, "er");
        assertEquals(List.of(110L), f7(view, "costcompany", -1));
        assertEquals(List.of(110L), f7(view, "entrycostcompany", 0));
        assertEquals(List.of(71L), f7(view, "headproject", -1));
    }

    @Test
    void taxFollowsTheRateAndTheApprovedTax() {
        FormView view = bill();
        IDataModel model = view.getModel();
        // The amount is set before the item, so the item change must recompute tax. 109 at 9%
        // gives tax 109 − 109/1.09 = 9, net 100, deductible 9 (item 61 offsets) and header
        // invoiceoffsetamount 9.
        model.setValue("orientryamount", new BigDecimal("109"), 0, 0);
        model.setValue("expenseitem", 61L, 0, 0);
        assertAmount("9", amount(model, "taxrate", 0, 0));
        assertAmount("9", amount(model, "taxamount", 0, 0));
        assertAmount("100", amount(model, "notaxamount", 0, 0));
        assertAmount("9", amount(model, "deductibletax", 0, 0));
        assertAmount("9", model.getValue("invoiceoffsetamount"));

        // An approved tax of 5 gives approved original 100 + 5 = 105 and in/out difference 9 − 5 =
        // 4. totaloffsetamount becomes 5 and approveamount 105, while amount stays 109.
        model.setValue("approvetax", new BigDecimal("5"), 0, 0);
        assertAmount("105", amount(model, "orientryappamount", 0, 0));
        assertAmount("4", amount(model, "iteminoutamount", 0, 0));
        assertAmount("5", model.getValue("totaloffsetamount"));
        assertAmount("105", model.getValue("approveamount"));
        assertAmount("109", model.getValue("amount"));

        // Turning offset off for the detail removes its 9 from invoiceoffsetamount.
        model.setValue("offset", false, 0, 0);
        assertAmount("0", model.getValue("invoiceoffsetamount"));
    }

    @Test
    void aRateReachesEveryDetailInItsCurrency() {
        FormView view = bill();
        IDataModel model = view.getModel();
        // Both trips' details use currency 2. A rate of 7 set only on trip 1's detail must also
        // reach trip 0's detail: 10 × 7 = 70, 20 × 7 = 140, total 210.
        Host.addRow(view, "tripentry");
        model.setValue("entrycurrency", 2L, 0, 0);
        model.setValue("entrycurrency", 2L, 0, 1);
        model.setValue("orientryamount", new BigDecimal("10"), 0, 0);
        model.setValue("orientryamount", new BigDecimal("20"), 0, 1);
        model.setValue("exchangerate", new BigDecimal("7"), 0, 1);
        assertAmount("7", amount(model, "exchangerate", 0, 0));
        assertAmount("70", amount(model, "entryamount", 0, 0));
        assertAmount("140", amount(model, "entryamount", 0, 1));
        assertAmount("210", model.getValue("amount"));
    }

    @Test
    void aSavedBillRefillsItsLoanClearingWhenTheTotalsDisagree() {
        // The saved draft has approveamount 1000 but checkloanamount 300. On open the loans are
        // refilled in row order: L1 takes its full 600 balance and L2 the remaining 400.
        // checkloanamount becomes 1000 and encashamount 1000 − 1000 = 0, all without marking the
        // bill changed.
        DynamicObject saved = Host.seed(FORM, Map.of("applier", 10L, "company", 110L, "currency", 1L, "billstatus", "A",
                "approveamount", new BigDecimal("1000"), "checkloanamount", new BigDecimal("300"),
                "clearloanentry", List.of(Map.of("loanbillno", "L1", "loanaccbalanceamount", new BigDecimal("600"), "loanexchangerate", 1),
                        Map.of("loanbillno", "L2", "loanaccbalanceamount", new BigDecimal("600"), "loanexchangerate", 1)),
                "tripentry", List.of(Map.of("entrycostdept", 200L, "entryentity", List.of(Map.of("expenseitem", 63L))))));
        FormView view = Host.open(FORM, saved.getPkValue(), "er");
        IDataModel model = view.getModel();
        assertAmount("600", model.getValue("loanclearamount", 0));
        assertAmount("400", model.getValue("loanclearamount", 1));
        assertAmount("1000", model.getValue("checkloanamount"));
        assertAmount("0", model.getValue("encashamount"));
        // The detail was stored without a travel cost dept and gets trip 0's 200 on open.
        assertEquals(200L, pk(model, "travelcostdept", 0));
        assertFalse(model.getDataChanged());
        assertEquals(Boolean.FALSE, view.getControlState("pre", "visible"));
    }

    @Test
    void aPushedBillDropsItsEmptyTrips() {
        // The pushed data has two trips; the second holds only an empty vehicles value and is
        // dropped, leaving the 901 trip as row 0.
        FormView view = Host.openPushed(FORM, Map.of("applier", 10L, "company", 110L, "currency", 1L,
                "tripentry", List.of(Map.of("from", 901L, "to", 902L), Map.of("vehicles", ""))), "er");
        assertEquals(1, view.getModel().getEntryRowCount("tripentry"));
        assertEquals(901L, pk(view.getModel(), "from", 0));
    }

    @Test
    void stepTwoStopsOnFailedInvoicesAndSavesTheBillForRecognition() {
        // OCR and an enabled invoice config for org 110 put enableInvoice "1" into step 2's
        // navigation data. An invoice with check status "2" blocks next and nothing is stored.
        // Status "1" moves to step 3 and stores one draft bill with its single trip.
        Host.seed("er_stdconfig", Map.of("key", "stepformfilling", "value", "true"));
        Host.seed("er_stdconfig", Map.of("key", "enableOcr", "value", "true"));
        Host.seed("er_invoicecloudcfg", Map.of("org", 110L, "enable", "1", "taxregnum", "91440000HN"));
        FormView view = bill();
        IDataModel model = view.getModel();
        Host.clickToolbar(view, "tbmain", "next");
        assertEquals(Map.of("currentStep", 2, "enableInvoice", "1"), view.getControlState("ertripinternavigationbar", "data"));
        model.createNewEntryRow("invoiceentry");
        model.setValue("ie_validatest", "2", 0);
        Host.clickToolbar(view, "tbmain", "next");
        assertEquals(List.of("存在查验不通过的发票，请处理后再继续。"), notices(view));
        assertTrue(Store.list(FORM).isEmpty());

        model.setValue("ie_validatest", "1", 0);
        Host.clickToolbar(view, "tbmain", "next");
        assertEquals("3", step(view));
        DynamicObject saved = Store.list(FORM).get(0);
        assertEquals("A", saved.get("billstatus"));
        assertEquals(1, saved.getDynamicObjectCollection("tripentry").size());
    }

    @Test
    void aFormInGrayReleaseOpensOnlyForItsTenants() {
        // The gray config for this form lists tenants separated by commas. Tenant t3 is outside it
        // and gets a KDBizException on open; t2 is inside and opens. The tenant is changed on the
        // shared request context.
        Host.seed("er_stdconfig", Map.of("key", "gray." + FORM, "value", "t1,t2"));
        RequestContext.get().setTenantId("t3");
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.openNew(FORM, "er"));
        assertEquals("该功能正在灰度发布中，暂未对当前租户开放。", refused.getMessage());
        RequestContext.get().setTenantId("t2");
        assertNotNull(Host.openNew(FORM, "er"));
    }

    @Test
    void stepTwoStartsTheAiImportWhoseRefusalKeepsTheStep() {
        // AI auto-import is on and AI trip generation off. Step 2 shows the order panel, and with
        // every trip deleted next is refused and the step stays 2.
        Host.seed("er_stdconfig", Map.of("key", "stepformfilling", "value", "true"));
        Host.seed("er_invoicecloudcfg", Map.of("org", 110L, "enable", "1", "taxregnum", "91440000HN"));
        parameter(110L, "aiautoimport", "1");
        parameter(110L, "aigeneratetrip", "0");
        FormView view = bill();
        Host.clickToolbar(view, "tbmain", "next");
        assertEquals(Boolean.TRUE, view.getControlState("order_advconap", "visible"));
        Host.deleteRow(view, "tripentry", 0);
        Host.clickToolbar(view, "tbmain", "next");
        assertEquals(List.of("请先编辑行程或先关联出差申请单。"), notices(view));
        assertEquals("2", step(view));
    }
}
