/*
 * Checks the order picker on a trip page of the mobile trip reimbursement form. Orders chosen
 * through "chooseorder" become detail rows and order rows in that page's trip of the bill, and
 * their amounts roll up to the trip, the head and the payee. Deleting a detail row removes its
 * orders, and deleting the trip removes the rest. The second test shows that the binding between
 * detail and order rows survives a save and reopen. It also shows that a fresh bill's picker
 * offers none of the three orders once a saved bill holds them.
 */
package kd.fi.er.formplugin.bill.travel;

import static kd.fi.er.formplugin.bill.NewTripReimburseBillUniqueFormPluginTest.assertAmount;
import static kd.fi.er.formplugin.bill.travel.TripTrimburseInterMobPluginTest.FORM;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.trip.dailybiz.TripReimBillUpOrdersPluginTest;

/** Job V7 on mobile: travel orders chosen on a trip page go into its trip of the bill and leave with their detail. */
public class TripReimInterTripOrderDiyEditPluginTest {

    /** Plane orders 810 (CNY 800, monthly) and 811 (CNY 200); hotel order 820 (USD 100); all of user 10. */
    @BeforeEach
    void start() {
        // The form's base data goes in first; the three orders for user 10 follow, and the picker
        // lists them.
        TripTrimburseInterMobPluginTest.seed();
        TripReimBillUpOrdersPluginTest.seedOrders(10L);
    }

    /**
     * Keeps row order and null values, so two entries can be compared row for row, including
     * detail rows that carry no order tag.
     */
    static List<Object> column(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /** Chooses the orders on the page's order picker; returns the picker. */
    static FormView choose(FormView page, long... ids) {
        // Clicking "chooseorder" on the page opens the picker shown last. The picker is returned
        // so callers can check what it listed and how it was opened.
        Host.click(page, "chooseorder");
        FormView picker = Host.lastShown(page);
        TripReimBillUpOrdersPluginTest.pick(picker, ids);
        return picker;
    }

    @Test
    void ordersChosenOnATripPageGoIntoItsTripAndLeaveWithTheirDetail() {
        FormView bill = Host.openNew(FORM, "er");
        IDataModel model = bill.getModel();
        // A new bill already has one trip, so this makes a second. The 25 goes into detail row 0
        // of that second trip, outside the page's trip.
        Host.addRow(bill, "tripentry");
        model.setValue("orientryamount", new BigDecimal("25"), 0, 1);
        FormView page = Host.openTripPages(bill, TripReimInterTripEntryDiyEditPluginTest.PAGE).get(0);
        // Page 0 is the first trip. Orders 810, 811 and 820 land there.
        FormView picker = choose(page, 810L, 811L, 820L);
        assertEquals(List.of("P810", "P811", "H820"), TripReimBillUpOrdersPluginTest.listed(picker));
        FormShowParameter shown = picker.getFormShowParameter();
        assertEquals("er_inter_up_mobileorder", shown.getFormId());
        assertEquals(List.of(10L), shown.getCustomParam("tripUsers"));
        // Orders are filtered by traveller only; the bill has no linked request, so the request-id
        // set is empty.
        assertEquals(Set.of(), shown.getCustomParam("reqbillIds"));

        DynamicObjectCollection details = model.getEntryEntity("entryentity");
        // Row 0 is the trip's default detail with no tag. The two plane orders share one detail
        // tagged "P810,P811", and the hotel order gets its own. The set compare leaves the order
        // of those two rows open.
        assertEquals(3, details.size());
        assertEquals(Set.of("P810,P811", "H820"), Set.copyOf(column(details, "ordernums_tag").subList(1, 3)));
        assertEquals(Set.of("P810", "P811", "H820"), Set.copyOf(column(model.getEntryEntity("orderentry"), "ordernumber")));
        // Only order 810 is monthly settled, so 800 of its amount shows here.
        assertAmount("800", model.getValue("monthsettleamount"));
        // 800 + 200 for the plane orders leaves 700 of the 1700 for the USD 100 hotel order. The
        // head 1725 adds the other trip's 25.
        assertAmount("1700", model.getValue("tripamount", 0));
        assertAmount("1725", model.getValue("amount"));
        assertAmount("1725", model.getValue("encashamount"));
        assertAmount("1725", model.getValue("receiveamount", 0));
        DynamicObjectCollection local = page.getModel().getEntryEntity("entryentity");
        // The page's own detail entry mirrors the bill's trip row for row, tags included.
        assertEquals(column(details, "ordernums_tag"), column(local, "ordernums_tag"));

        // Deleting the tagged detail on the page drops both plane order rows and the 800 monthly
        // amount together.
        Host.deleteRow(page, "entryentity", column(local, "ordernums_tag").indexOf("P810,P811"));
        assertEquals(List.of("H820"), column(model.getEntryEntity("orderentry"), "ordernumber"));
        assertAmount("0", model.getValue("monthsettleamount"));
        assertEquals(Arrays.asList(null, "H820"), column(model.getEntryEntity("entryentity"), "ordernums_tag"));

        // Deleting the page's trip takes H820 with it. Only the second trip's 25 is left in the
        // head, encash and receive amounts.
        Host.click(page, "del_tripentry");
        assertEquals(1, model.getEntryRowCount("tripentry"));
        assertEquals(List.of(), column(model.getEntryEntity("orderentry"), "ordernumber"));
        assertAmount("25", model.getValue("amount"));
        assertAmount("25", model.getValue("encashamount"));
        assertAmount("25", model.getValue("receiveamount", 0));
    }

    @Test
    void orderRowsStayBoundToTheirDetailInTheSavedBill() {
        FormView bill = Host.openNew(FORM, "er");
        choose(Host.openTripPages(bill, TripReimInterTripEntryDiyEditPluginTest.PAGE).get(0), 810L, 811L, 820L);
        // Saves, takes the first saved pk, and reopens the bill so the check runs on stored data.
        FormView reopened = Host.open(FORM, Host.operate(bill, "save").getSuccessPkIds().get(0), "er");
        FormView page = Host.openTripPages(reopened, TripReimInterTripEntryDiyEditPluginTest.PAGE).get(0);
        // The reopened bill still links the "P810,P811" detail to its orders, so deleting it
        // removes exactly those two.
        Host.deleteRow(page, "entryentity", column(page.getModel().getEntryEntity("entryentity"), "ordernums_tag").indexOf("P810,P811"));
        assertEquals(List.of("H820"), column(reopened.getModel().getEntryEntity("orderentry"), "ordernumber"));
        // A fresh bill whose page picker lists nothing while the saved bill holds all three
        // orders.
        FormView other = Host.openTripPages(Host.openNew(FORM, "er"), TripReimInterTripEntryDiyEditPluginTest.PAGE).get(0);
        Host.click(other, "chooseorder");
        assertEquals(List.of(), TripReimBillUpOrdersPluginTest.listed(Host.lastShown(other)));
    }
}
