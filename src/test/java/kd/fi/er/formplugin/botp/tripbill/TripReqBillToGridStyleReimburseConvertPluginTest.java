/*
 * Tests pushing a trip request into a trip reimbursement, through the rule in RULE and through the
 * card-grid rule. start seeds the base data, two cities, one trip area and four trip expense
 * items. request builds the source bill, and each test pushes it through Host. The column and
 * items helpers then read the expense rows of the target's first trip entry. The assertions cover
 * which item rows appear and in what order, the fields copied from the trip and from linked
 * orders, the write-off relations, and which orders a picker still offers.
 */
package kd.fi.er.formplugin.botp.tripbill;

import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.parameter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.formplugin.bill.NewTripReimburseBillUniqueFormPluginTest;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest;
import kd.fi.er.formplugin.trip.dailybiz.TripReimBillUpOrdersPluginTest;

/** Job V5: a trip request pushed into the grid-style trip reimbursement. */
public class TripReqBillToGridStyleReimburseConvertPluginTest {
    /**
     * The rule id is shared with TripReqInterCarryLoanBillPluginTest, which pushes with the same
     * rule.
     */
    static final String RULE = "tripreqbill_tripreimbursebill";

    /** Cities 901 (北京) and 902 (上海, area 950); items 61 plane (vehicle 1), 62 train (vehicle 2), defaults 61, 63 subsidy, 64 hotel. */
    @BeforeEach
    void start() {
        ErExpenseBaseEditTest.seedBase();
        Host.seed("bd_admindivision", Map.of("id", 901L, "name", "北京"));
        Host.seed("bd_admindivision", Map.of("id", 902L, "name", "上海"));
        // City 902 is listed in area 950, so rows whose trip ends in 902 are expected to carry
        // triparea 950.
        Host.seed("er_triparea", Map.of("id", 950L, "name", "一类地区", "cities", new Long[]{902L}));
        // Item 61 has operationtype 1, the same as the plane order seeded in the first test. Item
        // 63 has operationtype 7, the same as the meal order in the grid test.
        Host.seed("er_tripexpenseitem", Map.of("id", 61L, "number", "T01", "name", "飞机", "vehicle", "1", "attribute", "2",
                "taxrate", new BigDecimal("9"), "isoffset", true, "isdefault", true, "expenseitemicon", "plane.png", "operationtype", "1"));
        Host.seed("er_tripexpenseitem", Map.of("id", 62L, "number", "T02", "name", "火车", "vehicle", "2", "attribute", "1",
                "operationtype", "3"));
        Host.seed("er_tripexpenseitem", Map.of("id", 63L, "number", "T03", "name", "补助", "attribute", "0", "isdefault", true,
                "operationtype", "7"));
        Host.seed("er_tripexpenseitem", Map.of("id", 64L, "number", "T04", "name", "住宿", "attribute", "3", "isdefault", true,
                "operationtype", "2"));
        // Company 110 gets needcarryvehicle 1 here. The second test sets 0 for company 300 to show
        // vehicle rows being left out.
        parameter(110L, "needcarryvehicle", "1");
    }

    /**
     * Seeds a request of status E for applier 10 and company 110, with one trip entry from 901 to
     * 902 over three days for travelers 10 and 11. vehicles is the comma-separated code list.
     * tripExtra can override any default, because putAll runs after the defaults are copied into a
     * mutable map.
     */
    static DynamicObject request(String billno, String vehicles, Map<String, Object> tripExtra) {
        Map<String, Object> trip = new HashMap<>(Map.of("from", 901L, "to", 902L, "startdate", "2024-05-06", "enddate", "2024-05-08",
                "tripcurrency", 1L, "tripexchangerate", BigDecimal.ONE, "vehicles", vehicles, "tripday", 3, "travelers", new Long[]{10L, 11L}));
        trip.putAll(tripExtra);
        return Host.seed("er_tripreqbill", Map.of("billno", billno, "billstatus", "E", "applier", 10L, "company", 110L, "currency", 1L,
                "tripentry", List.of(trip)));
    }

    /**
     * Collects one field from every row in row order, keeping nulls, so the result compares
     * directly with List.of or Arrays.asList.
     */
    static List<Object> column(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /**
     * Works like column but for expenseitem_id. A row whose item was not resolved contributes
     * null.
     */
    static List<Object> items(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.get("expenseitem_id")).collect(Collectors.toList());
    }

    @Test
    void pushedRequestGivesTripVehicleDefaultAndOrderRowsWithRelations() {
        // Vehicles "1,2" should give a plane row (61) and a train row (62) ahead of the defaults.
        // Item 61 is also a default but appears only once among the first four rows.
        DynamicObject req = request("TR001", "1,2", Map.of());
        Object tripId = req.getDynamicObjectCollection("tripentry").get(0).getPkValue();
        // The plane order is tied to the request by reqbillid and to its trip entry by tripid as a
        // string. It is expected as a fifth row carrying item 61, whose operationtype matches the
        // order's.
        Host.seed("er_planebill", Map.of("id", 810L, "ordernum", "P001", "company", 110L, "currency", 1L, "amount", new BigDecimal("800"),
                "operationtype", "1", "traveler", 10L, "reqbillid", req.getPkValue(), "tripid", String.valueOf(tripId), "settlementtype", "1"));
        // The pushed bill is shown in a form view so form plugins run on the model. The second
        // half reads the target object straight from the push result instead.
        FormView view = Host.showPushed(Host.push(RULE, req.getPkValue()), "er");
        IDataModel model = view.getModel();
        assertEquals(1, model.getEntryRowCount("tripentry"));
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        assertEquals(List.of(61L, 62L, 63L, 64L, 61L), items(rows));
        assertEquals(List.of(1, 2, 3, 4, 5), column(rows, "seq"));
        DynamicObject plane = rows.get(0);
        assertEquals("plane.png", plane.get("pic"));
        // Plane and train rows of the same three-day trip are expected to differ in caldaycount, 2
        // versus 3. compareTo is used so that decimal scale does not matter.
        assertEquals(0, new BigDecimal("2").compareTo(plane.getBigDecimal("caldaycount")));
        assertEquals(0, new BigDecimal("3").compareTo(rows.get(1).getBigDecimal("caldaycount")));
        assertEquals(950L, plane.get("triparea_id"));
        assertEquals(3, plane.get("daycount"));
        // The vehicle row carries both travelers of the trip. The subsidy row at index 2 carries
        // only traveler 10, the applier.
        assertEquals(List.of(10L, 11L), column(plane.getDynamicObjectCollection("trip2travelers"), "fbasedataid_id"));
        assertEquals(List.of(10L), column(rows.get(2).getDynamicObjectCollection("trip2travelers"), "fbasedataid_id"));
        // Only the four rows built from the trip are checked for itemfrom 0; the order row is left
        // out.
        assertEquals(List.of("0", "0", "0", "0"), column(rows, "itemfrom").subList(0, 4));

        DynamicObject order = rows.get(4);
        assertEquals("P001", order.get("ordernum"));
        assertEquals(req.getDynamicObjectCollection("tripentry").get(0).get("startdate"), order.get("trip2startdate"));
        // The head amount is expected to be 800, the plane order's amount.
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) model.getValue("amount")));

        DynamicObject writeOff = model.getEntryRowEntity("writeoffapply", 0);
        assertEquals("TR001", writeOff.get("applybillno"));
        // There is one relation per trip-built row, none for the order row. All relations point at
        // the single write-off apply row and follow the expense rows' order.
        DynamicObjectCollection relations = model.getEntryEntity("writeofftriprelate");
        assertEquals(4, relations.size());
        assertTrue(relations.stream().allMatch(r -> r.getLong("writeoffentryid") == writeOff.getLong("id")));
        assertEquals(column(rows, "id").subList(0, 4), column(relations, "expenseid"));

        // Two trip entries with the same route and dates, one per vehicle code, are expected to
        // yield one merged set of rows 61, 62, 63 and 64. That set sits in the target's first trip
        // entry, and each row has a relation.
        Map<String, Object> trip = Map.of("from", 901L, "to", 902L, "startdate", "2024-05-06", "enddate", "2024-05-08", "tripday", 3);
        Map<String, Object> first = new HashMap<>(trip);
        first.put("vehicles", "1");
        Map<String, Object> second = new HashMap<>(trip);
        second.put("vehicles", "2");
        req = Host.seed("er_tripreqbill", Map.of("billno", "TR002", "billstatus", "E", "applier", 10L, "company", 110L, "currency", 1L,
                "tripentry", List.of(first, second)));
        DynamicObject bill = Host.push(RULE, req.getPkValue()).getTargetDataObjects().get(0);
        rows = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
        assertEquals(List.of(61L, 62L, 63L, 64L), items(rows));
        assertEquals(column(rows, "id"), column(bill.getDynamicObjectCollection("writeofftriprelate"), "expenseid"));
    }

    @Test
    void vehicleRowsFollowTheParameterAndTheCodes() {
        // Vehicle code 9 matches no seeded item, so its row is expected with a null item. The
        // trip's currency 2 lands on that row, which is flagged multicurrency; the subsidy row is
        // not.
        DynamicObject req = request("TR001", "1,9", Map.of("tripcurrency", 2L, "tripexchangerate", new BigDecimal("7")));
        DynamicObject bill = Host.push(RULE, req.getPkValue()).getTargetDataObjects().get(0);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
        assertEquals(java.util.Arrays.asList(61L, null, 63L, 64L), items(rows));
        assertEquals(2L, rows.get(1).get("entrycurrency_id"));
        assertEquals(Boolean.TRUE, rows.get(1).get("isMulticurrency"));
        assertEquals(Boolean.FALSE, rows.get(2).get("isMulticurrency"));

        // start is rerun to reseed the base data and items. The second request is then made under
        // company 300, whose needcarryvehicle is 0. There, vehicles "1,2" are expected to add no
        // vehicle rows, leaving the defaults 61, 63 and 64.
        start();
        Host.seed("bos_sysparameter", Map.of("appid", "em", "org", 300L, "name", "needcarryvehicle", "value", "0"));
        req = Host.seed("er_tripreqbill", Map.of("billno", "TR002", "billstatus", "E", "applier", 10L, "company", 300L, "currency", 1L,
                "tripentry", List.of(Map.of("vehicles", "1,2", "tripday", 1))));
        bill = Host.push(RULE, req.getPkValue()).getTargetDataObjects().get(0);
        rows = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
        assertEquals(List.of(61L, 63L, 64L), items(rows));
        assertEquals(4, bill.getDynamicObjectCollection("writeofftriprelate").size());
    }

    /**
     * Pushes with PushArgs rather than Host.push so that custom params can be set: cosmicAutoPush
     * true and a reimscope value. It returns the first trip entry of the first target.
     */
    static DynamicObject autoPush(Object reqId, String reimScope) {
        PushArgs args = new PushArgs();
        args.setRuleId(RULE);
        args.getSelectedRows().add(new ListSelectedRow(reqId));
        args.getCustomParams().put("cosmicAutoPush", "true");
        args.getCustomParams().put("reimscope", reimScope);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        return result.getTargetDataObjects().get(0).getDynamicObjectCollection("tripentry").get(0);
    }

    @Test
    void autoPushScopeChoosesTheDefaultItems() {
        Object reqId = request("TR001", "", Map.of()).getPkValue();
        // With no vehicles, scope 0 expects all three defaults. Scope 1 leaves out subsidy item
        // 63, and scope 2 leaves no expense rows.
        assertEquals(List.of(61L, 63L, 64L), items(autoPush(reqId, "0").getDynamicObjectCollection("entryentity")));
        assertEquals(List.of(61L, 64L), items(autoPush(reqId, "1").getDynamicObjectCollection("entryentity")));
        assertEquals(List.of(), items(autoPush(reqId, "2").getDynamicObjectCollection("entryentity")));
    }

    @Test
    void gridReimbursementTakesTheOrdersTripOrClearsItForOtherItems() {
        parameter(110L, "tripreimbursetype", "grid");
        DynamicObject req = request("TR001", "", Map.of());
        // The hotel order is linked by the request's bill number and names its city rather than
        // giving an id. The meal order is linked by the request's id.
        Host.seed("er_hotelbill", Map.of("id", 820L, "ordernum", "H001", "company", 110L, "amount", new BigDecimal("500"),
                "operationtype", "2", "reqbillno", "TR001", "cityname", "上海", "checkindate", "2024-05-06 14:00",
                "checkoutdate", "2024-05-08 12:00"));
        Host.seed("er_mealbill", Map.of("id", 821L, "ordernum", "M001", "company", 110L, "amount", new BigDecimal("60"),
                "operationtype", "7", "reqbillid", req.getPkValue(), "mealcityname", "上海", "mealtime", "2024-05-07 12:00"));
        DynamicObject trip = Host.push(RULE, req.getPkValue()).getTargetDataObjects().get(0).getDynamicObjectCollection("tripentry").get(0);
        DynamicObjectCollection rows = trip.getDynamicObjectCollection("entryentity");
        // Rows 0 to 2 are the defaults 61, 63 and 64, so the hotel order is row 3 and the meal
        // order is row 4.
        DynamicObject hotel = rows.get(3);
        assertEquals("H001", hotel.get("ordernum"));
        // The city name is expected to resolve to 902, which gives area 950. The check-in and
        // check-out times give the trip start and end days.
        assertEquals(902L, hotel.get("trip2to_id"));
        assertEquals(950L, hotel.get("triparea_id"));
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        assertEquals("2024-05-06", day.format(hotel.getDate("trip2startdate")));
        assertEquals("2024-05-08", day.format(hotel.getDate("trip2enddate")));
        DynamicObject meal = rows.get(4);
        // The meal order sits on subsidy item 63, matching operationtype 7, with its trip start
        // date and destination left empty.
        assertEquals(63L, meal.get("expenseitem_id"));
        assertNull(meal.get("trip2startdate"));
        assertNull(meal.get("trip2to"));
    }

    @Test
    void aPushedOrderIsOneOfTheCardGridsOrdersAndAStoredBillsOrdersAreNotOfferedAgain() {
        // H-1 is tied to the request through reqbillid. H-2 only shares the traveler and company.
        DynamicObject req = request("SQ-1", "", Map.of());
        Host.seed("er_hotelbill", Map.of("id", 830L, "ordernum", "H-1", "company", 110L, "currency", 1L, "amount", new BigDecimal("460"),
                "operationtype", "2", "traveler", 10L, "reqbillid", req.getPkValue()));
        Host.seed("er_hotelbill", Map.of("id", 831L, "ordernum", "H-2", "company", 110L, "currency", 1L, "amount", new BigDecimal("300"),
                "operationtype", "2", "traveler", 10L));
        // Uses the card-grid rule. The pushed bill is expected to hold H-1 as its only order, with
        // both the trip's applied amount and the approved amount at 460.
        FormView view = Host.showPushed(Host.push("tripreqbill_tripreimburse_cardgrid", req.getPkValue()), "er");
        IDataModel model = view.getModel();
        assertEquals(0, new BigDecimal("460").compareTo((BigDecimal) model.getValue("tripappamount", 0)));
        assertEquals(0, new BigDecimal("460").compareTo((BigDecimal) model.getValue("approveamount")));
        assertEquals(List.of("H-1"), column(model.getEntryEntity("orderentry"), "ordernumber"));
        // The picker offers only H-2, since H-1 is already on this bill. Picking 831 raises the
        // approved amount to 460 + 300 = 760.
        Host.click(view, "chooseorder");
        assertEquals(List.of("H-2"), TripReimBillUpOrdersPluginTest.listed(Host.lastShown(view)));
        TripReimBillUpOrdersPluginTest.pick(Host.lastShown(view), 831L);
        assertEquals(0, new BigDecimal("760").compareTo((BigDecimal) model.getValue("approveamount")));

        // A second bill, opened before the first is saved, still lists both orders.
        FormView other = NewTripReimburseBillUniqueFormPluginTest.bill();
        Host.click(other, "chooseorder");
        FormView picker = Host.lastShown(other);
        assertEquals(List.of("H-1", "H-2"), TripReimBillUpOrdersPluginTest.listed(picker));
        // Once the first bill is saved, picking both orders in the picker opened earlier adds
        // none, and a fresh picker lists none. Stored orders are therefore excluded both when
        // listing and when picking.
        Host.operate(view, "save");
        TripReimBillUpOrdersPluginTest.pick(picker, 830L, 831L);
        assertEquals(0, other.getModel().getEntryRowCount("orderentry"));
        Host.click(other, "chooseorder");
        assertEquals(List.of(), TripReimBillUpOrdersPluginTest.listed(Host.lastShown(other)));
    }
}
