/*
 * Tests the mobile trip pages that `Host.openTripPages` opens for the mobile bill form `FORM`.
 * They check that trip values flow from the bill to each page and back. Details picked or edited
 * on a page must land in the matching trip, and a trip inserted from a page must appear in the
 * bill. Data comes from `TripTrimburseInterMobPluginTest.seed` before each test. `pages` adds a
 * second trip from city 901 so the two pages can be told apart.
 */
package kd.fi.er.formplugin.bill.travel;

import static kd.fi.er.formplugin.bill.NewTripReimburseBillUniqueFormPluginTest.assertAmount;
import static kd.fi.er.formplugin.bill.travel.TripTrimburseInterMobPluginTest.FORM;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.bill.NewTripReimburseBillUniqueFormPluginTest;

/** Job T6 on the trip pages of the mobile trip reimbursement: values both ways, details through the picker and detail page, trips inserted. */
public class TripReimInterTripEntryDiyEditPluginTest {
    /**
     * Form id of one trip page.
     */
    static final String PAGE = "er_tripreim_intertrip_mb";

    @BeforeEach
    void start() {
        TripTrimburseInterMobPluginTest.seed();
    }

    /** A new mobile bill with two trips, the second from 北京, and its trip pages. */
    static List<FormView> pages(FormView bill) {
        Host.addRow(bill, "tripentry");
        Host.setValue(bill, "from", 901L, 1);
        // The returned pages follow trip row order: the tests read trip 1's values from page index
        // 1.
        return Host.openTripPages(bill, PAGE);
    }

    static List<Object> items(IDataModel model, int trip) {
        // Expense item ids of one trip's details, in detail row order.
        return model.getEntryRowEntity("tripentry", trip).getDynamicObjectCollection("entryentity").stream()
                .map(d -> d.get("expenseitem_id")).collect(Collectors.toList());
    }

    @Test
    void pagesShowTheirTripsAndValuesPassBothWays() {
        FormView bill = Host.openNew(FORM, "er");
        IDataModel model = bill.getModel();
        List<FormView> pages = pages(bill);
        FormView second = pages.get(1);
        IDataModel page = second.getModel();
        // Page 2 shows trip 1's departure in both from and fromadm, its default detail 63, and a
        // trip number label of 2, counted from 1.
        assertEquals(901L, pk(page, "from", 0));
        assertEquals(901L, pk(page, "fromadm", 0));
        assertEquals(63L, page.getEntryEntity("entryentity").get(0).get("expenseitem_id"));
        assertEquals(Map.of("text", 2), ((Map<?, ?>) second.getControlState("tripentry", "customproperties:0")).get("tripnumlabelap"));

        // A cost dept change on bill trip 1 reaches page 2 only; page 1 keeps 200.
        Host.setValue(bill, "entrycostdept", 210L, 1);
        assertEquals(210L, pk(page, "entrycostdept", 0));
        assertEquals(200L, pk(pages.get(0).getModel(), "entrycostdept", 0));
        // 260 entered on the detail page and confirmed reaches the page row, the bill detail, the
        // trip amount and the header amount.
        Host.clickRow(second, "entryentity", 0);
        Host.click(second, "cardentrydetail");
        FormView detail = Host.lastShown(second);
        assertEquals(63L, pk(detail.getModel(), "expenseitem", -1));
        Host.setValue(detail, "orientryamount", new BigDecimal("260"));
        Host.click(detail, "btnok");
        assertAmount("260", page.getValue("orientryamount", 0));
        assertAmount("260", model.getValue("orientryamount", 0, 1));
        assertAmount("260", model.getValue("tripamount", 1));
        assertAmount("260", model.getValue("amount"));
        // A destination set on the page shows in the bill as toadm. A page description is not
        // written to the bill header.
        Host.setValue(second, "to", 902L, 0);
        assertEquals(902L, pk(model, "toadm", 1));
        Host.setValue(second, "description", "只在页面");
        assertNull(model.getValue("description"));

        // A header costcompany change reaches every page. After the callbacks, the bill no longer
        // finds page 2 by its page id, and the custom control reports 2 trips.
        Host.setValue(bill, "costcompany", 120L);
        assertEquals(120L, pk(page, "costcompany", -1));
        assertEquals(120L, pk(pages.get(0).getModel(), "costcompany", -1));
        Host.deliverClientCallBacks(bill);
        assertNull(bill.getView(second.getPageId()));
        assertEquals(2, ((Map<?, ?>) bill.getControlState("customcontrolap", "data")).get("tripEntryCount"));
    }

    @Test
    void openingThePagesLeavesAForeignCurrencyDetailAsItWas() {
        FormView bill = Host.openNew(FORM, "er");
        IDataModel model = bill.getModel();
        // Opening the pages must keep the detail in currency 2 and its 700 = 100 × 7.
        model.setValue("entrycurrency", 2L, 0, 0);
        model.setValue("exchangerate", new BigDecimal("7"), 0, 0);
        model.setValue("orientryamount", new BigDecimal("100"), 0, 0);
        IDataModel page = Host.openTripPages(bill, PAGE).get(0).getModel();
        assertEquals(2L, pk(page, "entrycurrency", 0));
        assertEquals(2L, model.getValue("entrycurrency_id", 0, 0));
        assertAmount("700", model.getValue("entryamount", 0, 0));
    }

    @Test
    void aDetailPickedOnAPageGoesIntoItsTripAndOpensTheDetailPage() {
        // Bizitem 20 limits the picker to items 61 and 64. Picking row 1 (64) appends it to trip 1
        // after the default 63 and leaves trip 0 alone. The detail page then opens in EDIT at
        // index 1, the new detail's row.
        Host.seed("er_bizitem", Map.of("id", 20L, "tripexpenseitementity", List.of(Map.of("tripexpenseitem", 61L), Map.of("tripexpenseitem", 64L))));
        FormView bill = Host.openNew(FORM, "er");
        Host.setValue(bill, "bizitem", 20L);
        FormView second = pages(bill).get(1);
        Host.click(second, "add_entryentity");
        FormView picker = Host.lastShown(second);
        assertEquals(List.of(61L, 64L), TripTrimburseInterMobPluginTest.listed(picker, "expenseitem"));
        Host.clickRow(picker, "entryentity", 1);
        Host.click(picker, "btnok");
        IDataModel model = bill.getModel();
        assertEquals(List.of(63L, 64L), items(model, 1));
        assertEquals(List.of(63L), items(model, 0));
        FormView detail = Host.lastShown(second);
        assertEquals("er_intertrip_detailentry", detail.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.EDIT, detail.getFormShowParameter().getStatus());
        assertEquals(1, detail.getFormShowParameter().<Integer>getCustomParam("index"));

        // Deleting page row 0 removes item 63 from bill trip 1, leaving 64.
        Host.deleteRow(second, "entryentity", 0);
        assertEquals(List.of(64L), items(model, 1));
    }

    @Test
    void theTripCostCompanyPickerListsTheCompaniesOfTheTripCostDept() {
        // On the first page of a new bill, the trip cost company picker lists only company 110.
        assertEquals(List.of(110L), NewTripReimburseBillUniqueFormPluginTest.f7(Host.openTripPages(Host.openNew(FORM, "er"), PAGE).get(0), "entrycostcompany", 0));
    }

    @Test
    void vehiclesChosenOnAPageAddAndRemoveTheirItemRows() {
        FormView bill = Host.openNew(FORM, "er");
        FormView second = pages(bill).get(1);
        // Vehicles "1,2" append item 61 to trip 1. Changing the vehicles to "2" removes it,
        // leaving 63.
        Host.setValue(second, "vehicles", "1,2", 0);
        assertEquals(List.of(63L, 61L), items(bill.getModel(), 1));
        Host.setValue(second, "vehicles", "2", 0);
        assertEquals(List.of(63L), items(bill.getModel(), 1));
    }

    @Test
    void aTripInsertedFromAPageFollowsItInTheBill() {
        FormView bill = Host.openNew(FORM, "er");
        FormView first = pages(bill).get(0);
        // Inserting from page 1 gives three trips. The 901 trip moves to row 2, so the new trip
        // went in at row 1, and the control data reports event insertTripentry at index 1.
        Host.click(first, "inserttripflexpanelap");
        IDataModel model = bill.getModel();
        assertEquals(3, model.getEntryRowCount("tripentry"));
        assertEquals(901L, pk(model, "from", 2));
        Map<?, ?> data = (Map<?, ?>) bill.getControlState("customcontrolap", "data");
        assertEquals(1, data.get("tripentryIndex"));
        assertEquals("insertTripentry", data.get("event"));
    }
}
