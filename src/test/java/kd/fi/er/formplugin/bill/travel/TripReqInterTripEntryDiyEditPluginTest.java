/*
 * Checks the trip pages of the mobile trip request against a seeded request 801 with two trips. A
 * page opens on its trip, shows its number and day count, and sends detail and location edits back
 * to the bill. New details come through an expense-item picker limited to the business item's trip
 * items. Opening the pages leaves a foreign-currency detail alone. Cancelling and recovering a
 * trip moves the head amount, but both are refused once a reimbursement links back to the request.
 * A change bill keeps its approved trips.
 */
package kd.fi.er.formplugin.bill.travel;

import static kd.fi.er.formplugin.bill.NewTripReimburseBillUniqueFormPluginTest.assertAmount;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.bill.NewTripReimburseBillUniqueFormPluginTest;

/** Job T6 on the trip pages of the mobile trip request: values both ways, details through the picker, trips cancelled and recovered. */
public class TripReqInterTripEntryDiyEditPluginTest {
    static final String BILL = "er_tripreqbill_mob";
    static final String PAGE = "er_tripreq_intertrip_mb";

    @BeforeEach
    void start() {
        NewTripReimburseBillUniqueFormPluginTest.seed();
        // Business item 20 offers only items 61 and 64 to the detail picker; item 63 in the first
        // trip's detail is not among them.
        Host.seed("er_bizitem", Map.of("id", 20L, "tripexpenseitementity", List.of(Map.of("tripexpenseitem", 61L), Map.of("tripexpenseitem", 64L))));
    }

    /** A request of two trips: 北京→上海 (detail 100) and 上海→北京 (detail 50); a change bill when bizType is "2". */
    static FormView request(String bizType) {
        // The first trip's detail is 100 under item 63 and the second's is 50 under item 64.
        // Together they make the head amount of 150.
        Map<String, Object> detail1 = Map.of("expenseitem", 63L, "entrycurrency", 1L, "exchangerate", 1, "orientryamount", 100, "entryamount", 100);
        Map<String, Object> detail2 = Map.of("expenseitem", 64L, "entrycurrency", 1L, "exchangerate", 1, "orientryamount", 50, "entryamount", 50);
        // Only the first trip has a cost department (200) and a source trip. The cost-company
        // picker test reads that department.
        Host.seed("er_tripreqbill", Map.of("id", 801L, "billno", "TR801", "billstatus", "A", "biztype", bizType, "applier", 10L,
                "company", 110L, "currency", 1L, "amount", 150, "bizitem", 20L,
                "tripentry", List.of(Map.of("from", 901L, "to", 902L, "startdate", "2024-05-08", "enddate", "2024-05-10", "entrycostdept", 200L,
                        "sourcetripid", 5001L, "entryentity", List.of(detail1)),
                        Map.of("from", 902L, "to", 901L, "startdate", "2024-05-10", "enddate", "2024-05-11", "entryentity", List.of(detail2)))));
        // Opens the stored request rather than a new bill, so pages start from these two trips.
        return Host.open(BILL, 801L, "er");
    }

    @Test
    void aTripPageShowsItsTripAndItsEditsReachTheRequest() {
        FormView bill = request("1");
        IDataModel model = bill.getModel();
        // Page 1 belongs to the second trip, which starts at 902.
        FormView second = Host.openTripPages(bill, PAGE).get(1);
        IDataModel page = second.getModel();
        assertEquals(902L, pk(page, "fromadm", 0));
        assertEquals(64L, page.getEntryEntity("entryentity").get(0).get("expenseitem_id"));
        // The title shows trip number 2. Its day count covers 2024-05-10 to 2024-05-11 inclusive:
        // 11 - 10 + 1 = 2 days.
        Map<?, ?> title = (Map<?, ?>) second.getControlState("tripentry", "customproperties:0");
        assertEquals(Map.of("text", 2), title.get("tripnumlabelap"));
        assertEquals(Map.of("text", "2天"), title.get("tripdaycountlabelap"));

        Host.clickRow(second, "entryentity", 0);
        // The card opens the clicked detail row in its own form, prefilled with the 50.
        Host.click(second, "cardentrydetail");
        FormView detail = Host.lastShown(second);
        assertAmount("50", detail.getModel().getValue("orientryamount"));
        Host.setValue(detail, "orientryamount", new BigDecimal("260"));
        Host.click(detail, "btnok");
        // The 260 confirmed on the detail form reaches the bill's trip 1, detail 0, and the page's
        // trip amount, since it is that trip's only detail.
        assertAmount("260", model.getValue("entryamount", 0, 1));
        assertAmount("260", page.getValue("amount"));
        // The page's "toadm" maps to the bill's "to" on the same trip. Trip 2 first ran to 901 and
        // now reads 902.
        Host.setValue(second, "toadm", 902L, 0);
        assertEquals(902L, pk(model, "to", 1));

        Host.click(second, "add_entryentity");
        FormView picker = Host.lastShown(second);
        assertEquals(List.of(61L, 64L), TripTrimburseInterMobPluginTest.listed(picker, "expenseitem"));
        Host.clickRow(picker, "entryentity", 0);
        // Picking item 61 appends detail row 1 to the second trip with the bill's currency 1. The
        // detail form for the new row opens straight after.
        Host.click(picker, "btnok");
        assertEquals(61L, model.getEntryRowEntity("tripentry", 1).getDynamicObjectCollection("entryentity").get(1).get("expenseitem_id"));
        assertEquals(1L, model.getEntryRowEntity("tripentry", 1).getDynamicObjectCollection("entryentity").get(1).get("entrycurrency_id"));
        assertEquals("er_interreq_detailentry", Host.lastShown(second).getFormShowParameter().getFormId());
    }

    @Test
    void openingThePagesLeavesAForeignCurrencyDetailAsItWas() {
        FormView bill = request("1");
        IDataModel model = bill.getModel();
        // Currency 2 at rate 7 gives 50 × 7 = 350. The test then checks that opening the pages
        // keeps rate, currency and amount unchanged.
        model.setValue("iscurrency", true);
        model.setValue("entrycurrency", 2L, 0, 1);
        model.setValue("exchangerate", new BigDecimal("7"), 0, 1);
        model.setValue("entryamount", new BigDecimal("350"), 0, 1);
        Host.openTripPages(bill, PAGE);
        DynamicObject detail = model.getEntryRowEntity("tripentry", 1).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(2L, detail.get("entrycurrency_id"));
        assertAmount("7", detail.get("exchangerate"));
        assertAmount("350", detail.get("entryamount"));
    }

    @Test
    void aTripIsCancelledOrRecoveredUnlessTheRequestHasADownstreamBill() {
        FormView bill = request("1");
        IDataModel model = bill.getModel();
        FormView first = Host.openTripPages(bill, PAGE).get(0);
        // Cancelling the first trip marks it "1" and drops its 100, leaving 50. Recovering
        // restores "0" and 150.
        Host.click(first, "canceltrip");
        assertEquals("1", model.getValue("tripcancel", 0));
        assertAmount("50", model.getValue("amount"));
        Host.click(first, "recovertrip");
        assertEquals("0", model.getValue("tripcancel", 0));
        assertAmount("150", model.getValue("amount"));

        // A reimbursement whose write-off link points at request 801 through the request's table
        // id. Request 801 now has a downstream bill, BX1.
        Host.seed("er_tripreimbursebill", Map.of("billno", "BX1", "writeoffapply", List.of(Map.of("writeoffapply_lk",
                List.of(Map.of("writeoffapply_lk_stableid", TableDefine.tableIdOf("er_tripreqbill", "er_tripreqbill"), "writeoffapply_lk_sbillid", 801L))))));
        Host.click(first, "canceltrip");
        // The last notification's text names BX1. Both the bill and the page keep the trip
        // uncancelled, and the amount stays at 150.
        assertEquals("出差申请单已有下游单据BX1，不能取消或恢复行程。", first.getNotifications().get(first.getNotifications().size() - 1)[1]);
        assertEquals("0", model.getValue("tripcancel", 0));
        assertEquals("0", first.getModel().getValue("tripcancel", 0));
        assertAmount("150", model.getValue("amount"));
    }

    @Test
    void theTripCostCompanyPickerListsTheCompaniesOfTheTripCostDept() {
        // Trip 0's cost department 200 leads to company 110 as the only choice.
        assertEquals(List.of(110L), NewTripReimburseBillUniqueFormPluginTest.f7(Host.openTripPages(request("1"), PAGE).get(0), "entrycostcompany", 0));
    }

    @Test
    void aChangeBillKeepsItsApprovedTrips() {
        // Business type "2" opens the request as a change bill. Deleting its approved trip is
        // refused with a message, and the page keeps its one trip row.
        FormView first = Host.openTripPages(request("2"), PAGE).get(0);
        Host.deleteRow(first, "tripentry", 0);
        assertEquals(1, first.getModel().getEntryRowCount("tripentry"));
        assertEquals("本次变更新增行程才能删除，已审批行程请在审批通过状态下取消。", first.getMessages().get(0)[0]);
    }
}
