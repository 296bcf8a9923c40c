/*
 * Checks the mobile trip request list: which requests each tab and the not-reimbursed entry show,
 * and how the reimburse, trip change, push, view, new and book actions answer the selected rows.
 * Each test stores bills with request and reimbursed, opens the list with open, selects rows and
 * runs an operation or click. It then reads the last notification, the message box or the last
 * form shown. setUp reseeds the shared base data before every test, so each test builds only the
 * bills it asserts on.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.MobileListView;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest;

/** Job T8: the mobile trip request list: tabs, the not-reimbursed entry, reimburse guards, view, new, push and trip change. */
class TripReqListTest {
    /**
     * Mobile list form id; open always shows it over the er_tripreqbill entity.
     */
    private static final String LIST = "er_tripreqbill_moblist";

    @BeforeEach
    void setUp() {
        // Supplies the base data that request relies on, such as applier 10, company 110 and
        // currency 1.
        ErExpenseBaseEditTest.seedBase();
    }

    /**
     * Stores a trip request of applier 10, company 110 and currency 1 with one trip row per
     * currency argument, each one day long with empty vehicles, and returns its key;
     * request("TR1", "E", 1L, 2L) gives two rows in currencies 1 and 2.
     */
    private static long request(String billno, String status, Object... currencies) {
        List<Map<String, Object>> trips = new java.util.ArrayList<>();
        for (Object currency : currencies) {
            trips.add(Map.of("tripcurrency", currency, "vehicles", "", "tripday", 1));
        }
        Map<String, Object> values = new HashMap<>(Map.of("billno", billno, "billstatus", status, "applier", 10L,
                "company", 110L, "currency", 1L, "tripentry", trips));
        return (Long) Host.seed("er_tripreqbill", values).getPkValue();
    }

    /** A stored trip reimbursement pushed from the request. */
    private static void reimbursed(long reqId, String status) {
        // The reimbursement points back at the request through a writeoffapply link row holding
        // the request's source table id and bill id; the list tabs and the reimburse and
        // trip-change guards go by this link.
        Host.seed("er_tripreimbursebill", Map.of("billstatus", status, "writeoffapply", List.of(Map.of("writeoffapply_lk",
                List.of(Map.of("writeoffapply_lk_stableid", TableDefine.tableIdOf("er_tripreqbill", "er_tripreqbill"),
                        "writeoffapply_lk_sbillid", reqId))))));
    }

    private static MobileListView open(Map<String, Object> params) {
        return Host.openList(LIST, "er_tripreqbill", params);
    }

    private static List<String> billnos(MobileListView view) {
        // Bill numbers of the rows the list now shows, sorted so assertions compare against a
        // fixed order.
        return view.getListRows(null).stream().map(ListSelectedRow::getBillNo).sorted().collect(Collectors.toList());
    }

    private static String lastNotice(FormView view) {
        List<String[]> n = view.getNotifications();
        // Element 1 of a notification array is its text; null means nothing was shown, which the
        // tests use to assert that an action passed.
        return n.isEmpty() ? null : n.get(n.size() - 1)[1];
    }

    @Test
    void notReimbursedEntryListsAuditedRequestsAndTripChangeRunsAfterTheConfirm() {
        // Only TR1 should appear under noReimburse: TR2 has a linked reimbursement and TR3 has
        // status B.
        long open = request("TR1", "E", 1L);
        reimbursed(request("TR2", "E", 1L), "B");
        request("TR3", "B", 1L);
        MobileListView view = open(Map.of("tabKey", "noReimburse"));
        assertEquals(List.of("TR1"), billnos(view));

        view.selectRows(open);
        // The first call fails because it stops at a confirmation box; the approval record only
        // opens after the Yes answer.
        assertFalse(Host.operate(view, "tripchange").isSuccess());
        assertEquals("行程变更后，数据无法恢复到原行程。是否确认变更？", view.getMessages().get(0)[0]);
        Host.answer(view, MessageBoxResult.Yes);
        FormView record = Host.lastShown(view);
        assertEquals("er_approvalrecord", record.getFormShowParameter().getFormId());
        assertEquals(open, record.getFormShowParameter().getCustomParams().get("billId"));
        // The record form gets the request id as billId and a Status parameter of 1.
        assertEquals(1, record.getFormShowParameter().getCustomParams().get("Status"));
    }

    @Test
    void tabsFilterByStatusAndTheNotReimbursedEntryHidesThem() {
        request("TR1", "A", 1L);
        request("TR2", "D", 1L);
        request("TR3", "E", 1L);
        request("TR4", "H", 1L);
        // With this config set, requests of another applier appear when applier 10 is among their
        // multitravelers: TR6 is listed and TR5 is not.
        Host.seed("er_tripsyncconfig", Map.of("key", "Reservation_ personnel_range", "value", "true"));
        Host.seed("er_tripreqbill", Map.of("billno", "TR5", "billstatus", "A", "applier", 11L));
        Host.seed("er_tripreqbill", Map.of("billno", "TR6", "billstatus", "A", "applier", 11L, "multitravelers", new Long[]{10L}));
        MobileListView view = open(Map.of());
        // The default tab shows statuses A and D plus TR6; TR3 (E) and TR4 (H) are not on it.
        assertEquals(List.of("TR1", "TR2", "TR6"), billnos(view));
        assertEquals("申请中", view.getControlState("todotab", "text"));
        ((Tab) view.getControl("tabap")).activeTab("didtab");
        assertEquals(List.of("TR4"), billnos(view));

        // Opened from the not-reimbursed entry, the list is forced onto doingtab and its tab bar
        // is hidden.
        MobileListView noReimburse = open(Map.of("tabKey", "noReimburse"));
        assertEquals("doingtab", ((Tab) noReimburse.getControl("tabap")).getCurrentTab());
        assertEquals(Boolean.FALSE, noReimburse.getControlState("tabap", "visible"));
        // The rows are loaded, with the result unused, before the filter-sort control's state is
        // read.
        billnos(noReimburse);
        assertEquals(Boolean.FALSE, noReimburse.getControlState("mobfiltersortap", "vi"));
    }

    @Test
    void reimburseIsRefusedForTwoTripCurrenciesUnderLoanCheckOne() {
        // A request with two trip currencies is refused on mobile under the default loan check
        // type.
        long twoCurrencies = request("TR1", "E", 1L, 2L);
        MobileListView view = open(Map.of());
        view.selectRows(twoCurrencies);
        Host.click(view, "reimbursebtn");
        assertEquals("多币种出差申请借款单的报销，请使用PC端操作。", lastNotice(view));

        // Setting loanchecktype to 2 for company 110 lifts the refusal; clearing the notifications
        // first makes a null lastNotice prove that no new notice came.
        ErExpenseBaseEditTest.parameter(110L, "loanchecktype", "2");
        view.getNotifications().clear();
        Host.click(view, "reimbursebtn");
        assertNull(lastNotice(view));
    }

    @Test
    void aReimbursedRequestIsRefusedOnlyWhileRequestsReimburseOnce() {
        long req = request("TR1", "E", 1L);
        // A linked reimbursement with status A already counts and blocks a second reimbursement.
        reimbursed(req, "A");
        MobileListView view = open(Map.of());
        view.selectRows(req);
        Host.click(view, "reimbursebtn");
        assertEquals("出差申请单TR1已关联差旅报销单，不能再次报销。", lastNotice(view));

        Host.seed("er_planebill", Map.of("ordernum", "P001", "reqbillid", req, "isreimbursed", false));
        // With reqbilltoreimbursecount at 1, neither the existing link nor the unreimbursed order
        // P001 gives a notice.
        ErExpenseBaseEditTest.parameter(110L, "reqbilltoreimbursecount", "1");
        view.getNotifications().clear();
        Host.click(view, "reimbursebtn");
        assertNull(lastNotice(view));
    }

    @Test
    void unusedOrdersOfTheRequestRefuseTheReimbursement() {
        long req = request("TR1", "E", 1L);
        // A plane order of the request with isreimbursed false blocks reimbursing, and the notice
        // names its order number.
        Host.seed("er_planebill", Map.of("ordernum", "P001", "reqbillid", req, "isreimbursed", false));
        MobileListView view = open(Map.of());
        view.selectRows(req);
        Host.click(view, "reimbursebtn");
        assertTrue(lastNotice(view).contains("P001"));
    }

    @Test
    void tripChangeChecksStatusLinkedBillsAndTheAnswer() {
        long saved = request("TR1", "B", 1L);
        long linked = request("TR2", "E", 1L);
        // TR2 is linked to a reimbursement with status D and TR3 to one with status H; only the D
        // link blocks the trip change.
        reimbursed(linked, "D");
        long closedLink = request("TR3", "E", 1L);
        reimbursed(closedLink, "H");
        MobileListView view = open(Map.of());

        // The guards are checked in order: single selection first, then status, then linked
        // reimbursements.
        view.selectRows(saved, linked);
        Host.operate(view, "tripchange");
        assertEquals("仅支持单选出差申请单进行行程变更。", lastNotice(view));
        view.selectRows(saved);
        Host.operate(view, "tripchange");
        assertEquals("只有“审核通过”的出差申请单才能进行行程变更。", lastNotice(view));
        view.selectRows(linked);
        Host.operate(view, "tripchange");
        assertEquals("所选的出差申请单存在已关联的差旅报销单，不允许变更行程。", lastNotice(view));
        // All these refusals are notifications; no confirmation box was raised.
        assertTrue(view.getMessages().isEmpty());

        view.selectRows(closedLink);
        Host.operate(view, "tripchange");
        // Answering Cancel to the confirmation opens no form.
        Host.answer(view, MessageBoxResult.Cancel);
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void pushOpensTheMobileReimbursementAndRefusesMixedCompanies() {
        long first = request("TR1", "E", 1L);
        long other = request("TR2", "E", 1L);
        DynamicObject bill = kd.bos.host.Store.load("er_tripreqbill", other);
        // Moving TR2 to company 300 gives the selection two different applier companies.
        bill.set("company", 300L);
        kd.bos.host.Store.save(bill);
        MobileListView view = open(Map.of());

        view.selectRows(first, other);
        // Mixed companies are refused with a message box, not a notification.
        assertFalse(Host.operate(view, "pushreimburse").isSuccess());
        assertEquals("当前选择的出差申请单的申请人公司不一致，请重新选择。", view.getMessages().get(0)[0]);

        view.selectRows(first);
        assertTrue(Host.operate(view, "pushreimburse").isSuccess());
        FormView pushed = Host.lastShown(view);
        assertEquals("er_tripreimbursebill_mob", pushed.getFormShowParameter().getFormId());
        assertEquals("TR1", pushed.getModel().getValue("applybillno", 0));
        // The push also writes tripreimbursetype common onto the request's first trip row.
        assertEquals("common", kd.bos.host.Store.load("er_tripreqbill", first).getDynamicObjectCollection("tripentry").get(0).get("tripreimbursetype"));

        // With tripreimbursetype grid for company 110, the push opens the card-grid reimbursement
        // form instead, starting at step 0 in its page cache.
        ErExpenseBaseEditTest.parameter(110L, "tripreimbursetype", "grid");
        view.selectRows(request("TR3", "E", 1L));
        assertTrue(Host.operate(view, "pushreimburse").isSuccess());
        pushed = Host.lastShown(view);
        assertEquals("er_tripreim_inter_mb", pushed.getFormShowParameter().getFormId());
        assertEquals("er_tripreimburse_cardgrid", pushed.getModel().getDataEntity().getDataEntityType().getName());
        assertEquals("TR3", pushed.getModel().getValue("applybillno", 0));
        assertEquals("0", pushed.getPageCache().get("currentStep"));
    }

    @Test
    void viewingABillShowsItsApprovalRecordAndNewOpensTheRequestForm() {
        long loan = request("TR1", "E", 1L);
        DynamicObject bill = kd.bos.host.Store.load("er_tripreqbill", loan);
        // A loan request is captioned with the loan suffix, and showing any bill opens its
        // approval record floating rather than the bill itself.
        bill.set("isloan", true);
        kd.bos.host.Store.save(bill);
        MobileListView view = open(Map.of());
        view.showBill(loan);
        FormView record = Host.lastShown(view);
        assertEquals("er_approvalrecord", record.getFormShowParameter().getFormId());
        assertEquals("出差申请单(借)", record.getFormShowParameter().getCaption());
        assertEquals(ShowType.Floating, record.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(loan, record.getFormShowParameter().getCustomParams().get("billId"));

        // The new_tripreqloan menu item opens the mobile request form with isloan true.
        view.contextMenuClick("new_tripreqloan");
        FormView created = Host.lastShown(view);
        assertEquals("er_tripreqbill_mob", created.getFormShowParameter().getFormId());
        assertEquals(Boolean.TRUE, created.getFormShowParameter().getCustomParams().get("isloan"));
    }

    @Test
    void bookingSignsOnAtTheSupplierExceptForLoanRequests() {
        // The supplier server and the er_bizinfo record carry the same number and app security, so
        // the sign-on can succeed.
        tripsupplier.TripSupplierServer.open("DIDI", "s3cret");
        Host.seed("er_bizinfo", Map.of("number", "DIDI", "appsecurity", "s3cret", "enable", true));
        long req = request("TR1", "E", 1L);
        long loan = request("TR2", "E", 1L);
        DynamicObject bill = kd.bos.host.Store.load("er_tripreqbill", loan);
        bill.set("isloan", true);
        kd.bos.host.Store.save(bill);
        MobileListView view = open(Map.of());
        view.selectRows(loan);
        Host.click(view, "book");
        // A loan request may not be booked: a notice is shown and no URL is opened.
        assertEquals("出差借款单不允许预订，请填写出差申请单进行预订。", lastNotice(view));
        assertTrue(view.getOpenedUrls().isEmpty());

        view.selectRows(req);
        Host.click(view, "book");
        // Booking an ordinary request opens the supplier's single sign-on URL.
        assertTrue(view.getOpenedUrls().get(0).contains("sso?corp="));
    }
}
