/*
 * Drives the trip reimbursement forms through the Host harness. Each test seeds base data, expense
 * items, an area with a high season and standards for company 110. It then opens a new bill with
 * one trip, adds detail rows, and checks the computed standard fields, the over-standard flag,
 * notices and submit results. Detail rows go to the trip last clicked, so bill or trip must come
 * before detail. param replaces earlier rows of the same name, so only the new value remains.
 */
package kd.fi.er.formplugin.amount.trip.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest;

/** Job T9: trip standards on the trip reimbursement (PC and mobile first page). */
class TripStandControlFormPluginTest {
    private static final String PC = "er_tripreimbursebill";
    private static final long HOTEL = 501L;
    private static final long SUBSIDY = 502L;
    private static final long CAR = 503L;

    @BeforeEach
    void setUp() {
        ErExpenseBaseEditTest.seedBase();
        Host.seed("er_tripexpenseitem", Map.of("id", HOTEL, "name", "住宿费", "attribute", "2"));
        Host.seed("er_tripexpenseitem", Map.of("id", SUBSIDY, "name", "出差补助", "attribute", "1"));
        Host.seed("er_tripexpenseitem", Map.of("id", CAR, "name", "自驾", "attribute", "5"));
        Host.seed("bd_admindivision", Map.of("id", 701L, "name", "上海"));
        // Area 601 covers city 701, the destination set by trip. Its high season starts partway
        // through the test trips, so those trips mix ordinary and high-season days.
        Host.seed("er_triparea", Map.of("id", 601L, "name", "一线城市", "cities", new Long[]{701L},
                "highseasonstart", "2026-03-03", "highseasonend", "2026-03-31"));
        // The hotel standard is 500 per day and 600 in high season, in area 601, for any level.
        // The subsidy's 100 applies in any area and has no high-season amount.
        standard(HOTEL, 601L, null, 1L, "500", "600", "0");
        standard(SUBSIDY, null, null, 1L, "100", "0", "0");
        // Standards are on, with control method 2 and the summary check on. Under these settings
        // submit refuses over-standard rows that have no description.
        param("isopentripstd", "1");
        param("tripstdcontrolmethod", "2");
        param("tripstdsummarycheck", "yes");
    }

    private static void standard(long item, Long area, String level, long currency, String amount, String high, String distance) {
        // A HashMap is used because Map.of rejects nulls, and the area and level may be null.
        Map<String, Object> values = new HashMap<>(Map.of("company", 110L, "expenseitem", item, "currency", currency,
                "amount", new BigDecimal(amount), "highamount", new BigDecimal(high), "distance", new BigDecimal(distance)));
        values.put("triparea", area);
        values.put("level", level);
        Host.seed("er_tripstandard", values);
    }

    /** Sets a parameter of company 110, replacing its earlier value. */
    private static void param(String name, String value) {
        // Every stored row with this name is deleted, whatever its company, so the new row is the
        // only one left.
        for (DynamicObject row : Store.list("bos_sysparameter")) {
            if (name.equals(row.getString("name"))) {
                Store.delete("bos_sysparameter", row.getPkValue());
            }
        }
        ErExpenseBaseEditTest.parameter(110L, name, value);
    }

    /** A new bill of the applier 10 in company 110 with one trip to Shanghai from the given dates. */
    private static FormView bill(String formId, String start, String end) {
        FormView view = Host.openNew(formId, "er");
        Host.setValue(view, "applier", 10L);
        Host.setValue(view, "currency", 1L);
        Host.setValue(view, "company", 110L);
        trip(view, start, end);
        return view;
    }

    private static int trip(FormView view, String start, String end) {
        int trip = Host.addRow(view, "tripentry");
        // Clicking the new trip row makes it current, so the detail rows and field changes that
        // follow land on it.
        Host.clickRow(view, "tripentry", trip);
        Host.setValue(view, "startdate", start, trip);
        Host.setValue(view, "enddate", end, trip);
        Host.setValue(view, "to", 701L, trip);
        return trip;
    }

    /** A detail row of the current trip: item, travellers, amount in CNY. */
    private static int detail(FormView view, long item, Long[] travellers, String amount) {
        int row = Host.addRow(view, "entryentity");
        Host.setValue(view, "expenseitem", item, row);
        // A row shared by two travellers counts half its amount for each of them in the summary
        // check.
        Host.setValue(view, "trip2travelers", travellers, row);
        Host.setValue(view, "entrycurrency", 1L, row);
        Host.setValue(view, "orientryappamount", new BigDecimal(amount), row);
        return row;
    }

    private static BigDecimal decimal(IDataModel model, String field, int row) {
        return (BigDecimal) model.getValue(field, row);
    }

    private static String lastNotice(FormView view) {
        // Each notification is a pair of type and text; the text of the last one is returned, or
        // null when there is none.
        List<String[]> n = view.getNotifications();
        return n.isEmpty() ? null : n.get(n.size() - 1)[1];
    }

    @Test
    void overStandardTripIsRefusedOnSubmitUntilItsRowsAreExplained() {
        FormView view = bill(PC, "2026-03-01", "2026-03-04");
        int row = detail(view, HOTEL, new Long[]{10L}, "2000");
        IDataModel model = view.getModel();
        // Three counted days, one of them in high season, give 2 × 500 + 600 = 1600 per person as
        // controlamt.
        assertEquals(0, new BigDecimal("1600").compareTo(decimal(model, "controlamt", row)));

        // 2000 exceeds 1600 and overdesc is empty, so submit fails, flags the row and posts an
        // error notice.
        assertFalse(Host.operate(view, "submit").isSuccess());
        assertEquals("1", model.getValue("isover", row));
        assertEquals("error", view.getNotifications().get(view.getNotifications().size() - 1)[0]);
        assertEquals("第1个行程中张三的“住宿费”合计2000.00，超出差旅标准1600.00，请填写超标说明。", lastNotice(view));

        // Once the row has a description, the same submit passes and the stored bill reaches
        // status B.
        Host.setValue(view, "overdesc", "会议指定酒店", row);
        assertTrue(Host.operate(view, "submit").isSuccess());
        assertEquals("B", Store.load(PC, model.getDataEntity().getPkValue()).getString("billstatus"));
    }

    @Test
    void standardFollowsAreaHighSeasonLevelAndCurrency() {
        // Currency 2 converts to currency 1 at 7. User 10 gets level M2, so the M2 standard in
        // currency 2 is the one expected, not the M3 one.
        Host.seed("bd_exrate", Map.of("cur", 2L, "orgcur", 1L, "excval", new BigDecimal("7")));
        DynamicObject user = Store.load("bos_user", 10L);
        user.set("triplevel", "M2");
        Store.save(user);
        standard(HOTEL, 601L, "M2", 2L, "100", "0", "0");
        standard(HOTEL, 601L, "M3", 1L, "900", "0", "0");
        FormView view = bill(PC, "2026-03-01", "2026-03-04");
        int row = detail(view, HOTEL, new Long[]{10L}, "100");
        IDataModel model = view.getModel();
        // The hotel counts three days for the trip's four calendar days, one of them in high
        // season.
        assertEquals(0, new BigDecimal("3").compareTo(decimal(model, "caldaycount", row)));
        assertEquals(0, BigDecimal.ONE.compareTo(decimal(model, "highseasondaycount", row)));
        assertEquals(601L, ((DynamicObject) model.getValue("tripentryarea", 0)).getPkValue());
        assertEquals(2L, ((DynamicObject) model.getValue("stdentrycurrency", row)).getPkValue());
        // The M2 standard has a high amount of 0, yet 300 = 3 × 100, so the high day is priced at
        // the ordinary 100. curcontrolamt converts this at 7 to 2100.
        assertEquals(0, new BigDecimal("300").compareTo(decimal(model, "controlamt", row)));
        assertEquals(0, new BigDecimal("2100").compareTo(decimal(model, "curcontrolamt", row)));
    }

    @Test
    void summaryCheckSumsEachTravellersShareWithinTheTrip() {
        FormView view = bill(PC, "2026-03-01", "2026-03-04");
        // Row 0's 800 is split between travellers 10 and 11, 400 each. Row 1 adds 100 for
        // traveller 10, whose subsidy share is then 500 against 4 days × 100 = 400.
        detail(view, SUBSIDY, new Long[]{10L, 11L}, "800");
        detail(view, SUBSIDY, new Long[]{10L}, "100");
        assertFalse(Host.operate(view, "submit").isSuccess());
        assertEquals("第1个行程中张三的“出差补助”合计500.00，超出差旅标准400.00，请填写超标说明。", lastNotice(view));
        // Both rows in traveller 10's group are flagged, though traveller 11's 400 alone stays
        // within the standard.
        assertEquals("1", view.getModel().getValue("isover", 0));
        assertEquals("1", view.getModel().getValue("isover", 1));
    }

    @Test
    void summaryCheckRunsOnlyAtTheDescriptionLevelWhenSwitchedOn() {
        // Under control method 1 the same 2000 hotel row submits without a description.
        param("tripstdcontrolmethod", "1");
        FormView rigid = bill(PC, "2026-03-01", "2026-03-04");
        detail(rigid, HOTEL, new Long[]{10L}, "2000");
        assertTrue(Host.operate(rigid, "submit").isSuccess());

        param("tripstdcontrolmethod", "2");
        // With method 2 but the summary check off, submit passes and the row is not flagged.
        param("tripstdsummarycheck", "no");
        FormView off = bill(PC, "2026-03-01", "2026-03-04");
        detail(off, HOTEL, new Long[]{10L}, "2000");
        assertTrue(Host.operate(off, "submit").isSuccess());
        assertEquals("0", off.getModel().getValue("isover", 0));
    }

    @Test
    void dayCountsAboveTheStandardArePutBack() {
        FormView view = bill(PC, "2026-03-01", "2026-03-04");
        int row = detail(view, HOTEL, new Long[]{10L}, "100");
        IDataModel model = view.getModel();
        // A typed day count above the computed 3 is put back. A high-season count above the day
        // count is also put back, with a notice.
        Host.setValue(view, "caldaycount", new BigDecimal("5"), row);
        assertEquals(0, new BigDecimal("3").compareTo(decimal(model, "caldaycount", row)));
        Host.setValue(view, "highseasondaycount", new BigDecimal("4"), row);
        assertEquals(0, BigDecimal.ONE.compareTo(decimal(model, "highseasondaycount", row)));
        assertEquals("旺季天数不允许大于标准天数。", lastNotice(view));

        // Lowering the days to 2 leaves the high count at 1. Raising the high count to 2 prices
        // both days at 600, 1200 in all.
        Host.setValue(view, "caldaycount", new BigDecimal("2"), row);
        assertEquals(0, BigDecimal.ONE.compareTo(decimal(model, "highseasondaycount", row)));
        Host.setValue(view, "highseasondaycount", new BigDecimal("2"), row);
        assertEquals(0, new BigDecimal("1200").compareTo(decimal(model, "controlamt", row)));

        // With caldaycountchange set to 1, a count above the computed one is kept.
        param("caldaycountchange", "1");
        Host.setValue(view, "caldaycount", new BigDecimal("5"), row);
        assertEquals(0, new BigDecimal("5").compareTo(decimal(model, "caldaycount", row)));
    }

    @Test
    void continuousTripsCountTheSharedDayOnceUnderDateControl() {
        param("istripdatecontrol", "1");
        FormView view = bill(PC, "2026-03-01", "2026-03-03");
        detail(view, SUBSIDY, new Long[]{10L}, "100");
        // Under trip date control the second trip starts on the day the first ends, so that day is
        // counted once: the second trip's subsidy gets 2 days, not 3.
        int second = trip(view, "2026-03-03", "2026-03-05");
        detail(view, SUBSIDY, new Long[]{10L}, "100");
        IDataModel model = view.getModel();
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) model.getValue("caldaycount", 0, second)));

        Host.clickRow(view, "tripentry", 0);
        // Ending the first trip a day earlier removes the overlap: the first trip keeps 2 days and
        // the second gets all 3.
        Host.setValue(view, "enddate", "2026-03-02", 0);
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) model.getValue("caldaycount", 0, 0)));
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) model.getValue("caldaycount", 0, second)));
    }

    @Test
    void companyWithoutStandardsClearsThemAndSwitchingBackRecalculates() {
        FormView view = bill(PC, "2026-03-01", "2026-03-04");
        int row = detail(view, HOTEL, new Long[]{10L}, "2000");
        IDataModel model = view.getModel();
        // Switching to company 300 turns standards off, zeroes controlamt, clears the standard
        // currency and hides the controlamt column.
        Host.setValue(view, "company", 300L);
        assertEquals(Boolean.FALSE, model.getValue("isopentripstd"));
        assertEquals(0, decimal(model, "controlamt", row).signum());
        assertNull(model.getValue("stdentrycurrency", row));
        assertEquals(Boolean.FALSE, view.getControlState("entryentity", "vi:controlamt"));

        // Switching back recomputes 1600 and restores the standard-currency amount of 2000 in
        // currency 1.
        Host.setValue(view, "company", 110L);
        assertEquals(0, new BigDecimal("1600").compareTo(decimal(model, "controlamt", row)));
        assertEquals(0, new BigDecimal("2000").compareTo(decimal(model, "entryappamountstd", row)));
        assertEquals(1L, ((DynamicObject) model.getValue("stdentrycurrency", row)).getPkValue());
    }

    @Test
    void bindShowsTheOverDescriptionColumnAtTheDescriptionLevelAndAppliesBillRules() {
        // A bill setting rule for company 110 hides the amount field and sets the caption. The
        // stored bill is reopened so that the rules apply when it binds.
        Host.seed("er_stdconfig", Map.of("key", "UnifiedTravel", "value", "false"));
        Host.seed("er_billsettingrule", Map.of("billformid", PC, "company", 110L, "title", "国内差旅报销",
                "entryentity", List.of(Map.of("field", "amount", "hidden", true))));
        FormView view = bill(PC, "2026-03-01", "2026-03-04");
        detail(view, HOTEL, new Long[]{10L}, "2000");
        Host.operate(view, "submit");
        Host.operate(view, "save");
        Object pk = view.getModel().getDataEntity().getPkValue();

        FormView opened = Host.open(PC, pk, "er");
        assertEquals(63, opened.getControlState("entryentity", "vi:overdesc"));
        assertEquals(Boolean.FALSE, opened.getControlState("entryentity", "vi:stdentrycurrency"));
        assertEquals("国内差旅报销", opened.getFormShowParameter().getCaption());
        assertEquals(Boolean.FALSE, opened.getControlState("amount", "visible"));
        assertEquals(Boolean.TRUE, opened.getControlState("iscurrency", "visible"));

        // After the switch to method 1, a fresh open of the same bill hides overdesc.
        param("tripstdcontrolmethod", "1");
        assertEquals(Boolean.FALSE, Host.open(PC, pk, "er").getControlState("entryentity", "vi:overdesc"));
    }

    @Test
    void mobileFirstPageRunsTheSameCheckAndKeepsTheBoundBillClean() {
        FormView view = bill("er_tripreimbursebill_mob", "2026-03-01", "2026-03-04");
        int row = detail(view, HOTEL, new Long[]{10L}, "2000");
        // The mobile first page refuses the same over-standard row against the same 1600 standard.
        assertFalse(Host.operate(view, "submit").isSuccess());
        assertEquals("1", view.getModel().getValue("isover", row));
        assertTrue(lastNotice(view).contains("超出差旅标准1600.00"));

        // A stored bill with isopentripstd false opens on mobile with it true, yet the model is
        // not marked as changed.
        Object saved = Host.seed(PC, Map.of("billstatus", "A", "company", 110L, "isopentripstd", false)).getPkValue();
        FormView opened = Host.open("er_tripreimbursebill_mob", saved, "er");
        assertEquals(Boolean.TRUE, opened.getModel().getValue("isopentripstd"));
        assertFalse(opened.getModel().getDataChanged());
    }

    @Test
    void seatGradesFollowTheExpenseItem() {
        Host.seed("er_seatgrade", Map.of("id", 801L, "name", "经济舱", "expenseitem", HOTEL));
        Host.seed("er_seatgrade", Map.of("id", 802L, "name", "二等座", "expenseitem", SUBSIDY));
        FormView view = bill(PC, "2026-03-01", "2026-03-04");
        int row = detail(view, HOTEL, new Long[]{10L}, "100");
        // Opening the seat-grade lookup on the hotel row filters the list by the hotel item.
        ListShowParameter f7 = Host.openF7(view, "mulseatgrade", row);
        assertEquals(HOTEL, f7.getListFilterParameter().getQFilters().get(0).getValue());

        Host.setValue(view, "mulseatgrade", new Long[]{801L, 802L}, row);
        // Grade 801 belongs to the hotel and 802 to the subsidy, so changing the row to the
        // subsidy keeps only 802.
        Host.setValue(view, "expenseitem", SUBSIDY, row);
        DynamicObjectCollection grades = (DynamicObjectCollection) view.getModel().getValue("mulseatgrade", row);
        assertEquals(1, grades.size());
        assertEquals(802L, grades.get(0).get("fbasedataid_id"));
    }

    @Test
    void remainingDistanceCountsThisBillAndOtherSubmittedBillsOfTheYear() {
        standard(CAR, null, null, 1L, "0", "0", "1000");
        // The car standard allows a distance of 1000. Two earlier bills of the applier each used
        // 300; one is submitted (B) and one only saved (A).
        Map<String, Object> usedRow = Map.of("expenseitem", CAR, "distance", new BigDecimal("300"));
        Host.seed(PC, Map.of("billstatus", "B", "applier", 10L, "tripentry", List.of(Map.of("enddate", "2026-01-10", "entryentity", List.of(usedRow)))));
        Host.seed(PC, Map.of("billstatus", "A", "applier", 10L, "tripentry", List.of(Map.of("enddate", "2026-01-12", "entryentity", List.of(usedRow)))));
        FormView view = bill(PC, "2026-03-01", "2026-03-04");
        int row = detail(view, CAR, new Long[]{10L}, "100");
        Host.setValue(view, "distance", new BigDecimal("200"), row);
        // Only the submitted bill counts: 1000 − 300 − 200 for this bill leaves 500, and the field
        // is shown.
        assertEquals(0, new BigDecimal("500").compareTo(decimal(view.getModel(), "balancedistance", row)));
        assertEquals(Boolean.TRUE, view.getControlState("balancedistance", "visible"));
    }
}
