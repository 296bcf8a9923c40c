/*
 * Tests choosing travel orders into trip reimbursement bills, both the card-grid bill and the
 * standard bill. start reuses the shared reimbursement fixtures, turns order reimbursement on for
 * company 110 and seeds three orders. Each test presses chooseorder, checks the picker's custom
 * parameters and listed orders, picks rows with pick, and asserts the details, order entries and
 * amounts written back. seedOrders, listed, pick and column are public or static so other tests
 * can drive the same picker.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import static kd.fi.er.formplugin.bill.NewTripReimburseBillUniqueFormPluginTest.assertAmount;
import static kd.fi.er.formplugin.bill.NewTripReimburseBillUniqueFormPluginTest.ids;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.parameter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.bill.NewTripReimburseBillUniqueFormPluginTest;

/** Job V7 on the PC: travel orders chosen into a trip of the card-grid and the standard trip reimbursement. */
public class TripReimBillUpOrdersPluginTest {

    /** The orders of seedOrders, order 811 travelled by user 11. */
    @BeforeEach
    void start() {
        NewTripReimburseBillUniqueFormPluginTest.seed();
        // Turns order reimbursement on for company 110; without it the choose buttons stay hidden,
        // as the visibility test shows for company 300.
        parameter(110L, "ordertripreimburse", "1");
        seedOrders(11L);
    }

    /** Plane orders 810 (CNY 800, monthly, traveller 10) and 811 (CNY 200, the given traveller); hotel order 820 (USD 100, traveller 10). */
    public static void seedOrders(long traveler811) {
        Host.seed("er_planebill", Map.of("id", 810L, "ordernum", "P810", "company", 110L, "currency", 1L, "amount", new BigDecimal("800"),
                "operationtype", "1", "traveler", 10L, "settlementtype", "2"));
        Host.seed("er_planebill", Map.of("id", 811L, "ordernum", "P811", "company", 110L, "currency", 1L, "amount", new BigDecimal("200"),
                "operationtype", "1", "traveler", traveler811, "settlementtype", "1"));
        Host.seed("er_hotelbill", Map.of("id", 820L, "ordernum", "H820", "company", 110L, "currency", 2L, "amount", new BigDecimal("100"),
                "operationtype", "2", "traveler", 10L, "settlementtype", "1"));
    }

    /** The order numbers the picker lists. */
    public static List<Object> listed(FormView picker) {
        return column(picker.getModel().getEntryEntity("entryentity"), "ordernum");
    }

    /** Picks the orders on the picker: selects their rows and clicks OK. */
    public static void pick(FormView picker, long... orderIds) {
        // Order ids are mapped to picker rows through the id column. An id that is not listed
        // gives index -1.
        List<Object> ids = column(picker.getModel().getEntryEntity("entryentity"), "id");
        Host.selectRows(picker, "entryentity", Arrays.stream(orderIds).mapToInt(id -> ids.indexOf(id)).toArray());
        Host.click(picker, "btnok");
    }

    static List<Object> column(DynamicObjectCollection rows, String field) {
        // Values of one field from each row in entry order, with nulls kept.
        return rows.stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    void twoOrdersOfOneCurrencyBecomeOneDetailOfTheCurrentTrip() {
        FormView view = NewTripReimburseBillUniqueFormPluginTest.bill();
        Host.setValue(view, "travelers", new Long[]{10L, 11L}, 0);
        Host.click(view, "chooseorder");
        FormView picker = Host.lastShown(view);
        FormShowParameter shown = picker.getFormShowParameter();
        assertEquals("er_travel_up_order", shown.getFormId());
        // The travellers of trip row 0 become tripUsers, and the bill's company becomes companyId.
        assertEquals(List.of(10L, 11L), shown.getCustomParam("tripUsers"));
        assertEquals(110L, shown.<Long>getCustomParam("companyId"));
        assertEquals(Set.of(), shown.getCustomParam("existOrderNums"));
        // No numbers are used yet, and with no detail selected there is no operation-type limit,
        // so all three orders are listed.
        assertNull(shown.getCustomParam("operationTypes"));
        assertEquals(List.of("P810", "P811", "H820"), listed(picker));
        pick(picker, 810L, 811L);

        IDataModel model = view.getModel();
        DynamicObjectCollection details = model.getEntryEntity("entryentity");
        // The chosen orders are added as one new detail after the fixture's own detail row.
        assertEquals(List.of(63L, 61L), column(details, "expenseitem_id"));
        DynamicObject orderRow = details.get(1);
        assertEquals("P810,P811", orderRow.get("ordernums_tag"));
        assertAmount("1000", orderRow.get("orientryamount"));
        // Both orders share currency 1, so they merge into one detail: the numbers are joined with
        // a comma, the amount is 800 + 200 = 1000 and both travellers are kept.
        assertAmount("1000", orderRow.get("entryamount"));
        assertEquals(List.of(10L, 11L), ids(orderRow.get("trip2travelers")));
        DynamicObjectCollection orders = model.getEntryEntity("orderentry");
        assertEquals(List.of("P810", "P811"), column(orders, "ordernumber"));
        // Each order entry points back to the detail it was merged into.
        assertEquals(List.of(orderRow.getPkValue(), orderRow.getPkValue()), column(orders, "entryentityid"));
        assertAmount("1000", model.getValue("tripamount", 0));
        assertAmount("1000", model.getValue("amount"));
        assertAmount("1000", model.getValue("approveamount"));
        assertAmount("1000", model.getValue("encashamount"));
        // Only order 810 is monthly-settled, so the month settlement is 800 and not 1000.
        assertAmount("800", model.getValue("monthsettleamount"));
    }

    @Test
    void theButtonNeedsAtMostOneSelectedDetailWhoseOrdersItFills() {
        FormView view = NewTripReimburseBillUniqueFormPluginTest.bill();
        IDataModel model = view.getModel();
        Host.addRow(view, "entryentity");
        model.setValue("expenseitem", 64L, 1, 0);
        Host.selectRows(view, "entryentity", 0, 1);
        Host.click(view, "chooseorder");
        assertEquals("请选择一行明细。", view.getMessages().get(0)[0]);
        // Two selected details are refused before any picker opens.
        assertTrue(view.getShownForms().isEmpty());
        Host.selectRows(view, "entryentity", 1);
        Host.click(view, "chooseorder");
        // With the one detail of expense item 64 selected, the picker is limited to operation type
        // "2", the type of hotel order 820.
        assertEquals(Set.of("2"), Host.lastShown(view).getFormShowParameter().getCustomParam("operationTypes"));
        Host.closeChild(Host.lastShown(view));

        Host.clickRow(view, "tripentry", 0);
        Host.selectRows(view, "entryentity", 1);
        // The current trip row and the current detail row are set, so the pick fills that detail.
        model.setEntryCurrentRowIndex("entryentity", 1);
        Host.click(view, "chooseorder");
        FormView picker = Host.lastShown(view);
        assertEquals(Set.of("2"), picker.getFormShowParameter().getCustomParam("operationTypes"));
        assertEquals(List.of("H820"), listed(picker));
        pick(picker, 820L);
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals("H820", model.getValue("ordernums_tag", 1));
        assertEquals(2L, model.getEntryRowEntity("entryentity", 1).get("entrycurrency_id"));
        // The picked order fills the selected detail rather than adding one: the row count stays
        // 2, the detail takes currency 2, and the amount is converted to 700.
        assertAmount("700", model.getValue("entryamount", 1));
        assertAmount("700", model.getValue("amount"));
    }

    @Test
    void ordersOfTwoCurrenciesGiveTwoDetailsAndTheirNumbersArePassedOn() {
        FormView view = NewTripReimburseBillUniqueFormPluginTest.bill();
        Host.setValue(view, "travelers", new Long[]{10L, 11L}, 0);
        Host.click(view, "chooseorder");
        pick(Host.lastShown(view), 811L, 820L);
        IDataModel model = view.getModel();
        DynamicObjectCollection details = model.getEntryEntity("entryentity");
        assertEquals(3, details.size());
        assertEquals(Set.of("P811", "H820"), details.stream().skip(1).map(d -> d.getString("ordernums_tag")).collect(Collectors.toSet()));
        // Orders in two currencies give two new details, one per currency, and the total is 200 +
        // 700 = 900.
        assertAmount("900", model.getValue("amount"));

        Host.click(view, "chooseorder");
        assertEquals(Set.of("P811", "H820"), Host.lastShown(view).getFormShowParameter().getCustomParam("existOrderNums"));
        // Numbers already on the bill go to existOrderNums, so only P810 is listed the second
        // time.
        assertEquals(List.of("P810"), listed(Host.lastShown(view)));
    }

    @Test
    void theChooseButtonsShowOnlyWithOrderReimbursementOnAnEditableBill() {
        DynamicObject draft = Host.seed("er_tripreimburse_cardgrid", Map.of("company", 110L, "currency", 1L, "billstatus", "A"));
        // On a draft with the parameter on, no visible state is set and the button keeps its
        // default.
        assertNull(Host.open("er_tripreimburse_cardgrid", draft.getPkValue(), "er").getControlState("chooseorder", "visible"));
        DynamicObject audited = Host.seed("er_tripreimburse_cardgrid", Map.of("company", 110L, "currency", 1L, "billstatus", "E"));
        // An audited bill hides the button.
        assertEquals(Boolean.FALSE, Host.open("er_tripreimburse_cardgrid", audited.getPkValue(), "er").getControlState("chooseorder", "visible"));
        parameter(300L, "carordertripreimburse", "0");
        DynamicObject other = Host.seed("er_tripreimburse_cardgrid", Map.of("company", 300L, "currency", 2L));
        // Company 300 has car order reimbursement off, so btn_chooseorder is hidden.
        assertEquals(Boolean.FALSE, Host.open("er_tripreimburse_cardgrid", other.getPkValue(), "er").getControlState("btn_chooseorder", "visible"));
    }

    @Test
    void onTheStandardBillOrdersBecomeSortedDetailsOfTheCurrentTrip() {
        // The invoice row starts with exchange rate 0; the pick is expected to give it currency 1.
        DynamicObject bill = Host.seed("er_tripreimbursebill", Map.of("applier", 10L, "company", 110L, "currency", 1L,
                "tripentry", List.of(Map.of("travelers", new Long[]{10L, 11L})), "invoiceentry", List.of(Map.of("invexchangerate", 0))));
        FormView view = Host.open("er_tripreimbursebill", bill.getPkValue(), "er");
        Host.clickToolbar(view, "trip2advtoolbar", "chooseorder");
        pick(Host.lastShown(view), 811L, 810L);
        IDataModel model = view.getModel();
        DynamicObjectCollection details = model.getEntryEntity("entryentity");
        // Orders are picked as 811, 810 but come out sorted by order number with seq 1 and 2.
        assertEquals(List.of("P810", "P811"), column(details, "ordernum"));
        assertEquals(List.of(1, 2), column(details, "seq"));
        assertEquals(List.of(true, true), column(details, "pulltravelorder"));
        // On the standard bill each order gets its own detail, flagged as pulled, whose travellers
        // are only that order's traveller.
        assertEquals(List.of(11L), ids(details.get(1).get("trip2travelers")));
        assertAmount("1000", model.getValue("tripamount", 0));
        assertAmount("1000", model.getValue("amount"));
        assertEquals(1L, model.getEntryRowEntity("invoiceentry", 0).get("invoicecurrency_id"));

        Host.clickToolbar(view, "trip2advtoolbar", "chooseorder");
        // Both numbers are excluded from the next choose.
        assertEquals(Set.of("P810", "P811"), Host.lastShown(view).getFormShowParameter().getCustomParam("existOrderNums"));
    }
}
