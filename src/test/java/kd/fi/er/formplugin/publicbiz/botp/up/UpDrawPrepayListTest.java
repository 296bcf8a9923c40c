/*
 * Tests the prepay draw list er_prepaybill_drawlist opened over a parent form, either a public
 * reimbursement or a checking pay bill. It checks which prepay entry rows the list offers and what
 * confirming a selection writes back to the parent. start seeds company 100 and three suppliers,
 * where 500 and 501 share master 500. prepay and reimbursement seed bills with overridable
 * defaults. shown returns the offered entry keys in list order, so the expected lists also fix the
 * order, and lastNotice reads the newest notification's text.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** Job C6: the prepay draw list opened from a public reimbursement (or a checking pay bill). */
public class UpDrawPrepayListTest {
    private static final String LIST = "er_prepaybill_drawlist";
    private static final String ENTRY = "expenseentryentity";

    @BeforeEach
    void start() {
        Host.start(10L, 100L);
        Host.seed("bos_org", Map.of("id", 100L, "name", "华东公司", "iscompany", true));
        Host.seed("bd_supplier", Map.of("id", 500L, "masterid", 500L, "name", "甲供应商"));
        // 501 shares master 500 with supplier 500, so the filters treat the two as the same payer.
        Host.seed("bd_supplier", Map.of("id", 501L, "masterid", 500L, "name", "甲供应商（分支）"));
        Host.seed("bd_supplier", Map.of("id", 600L, "masterid", 600L, "name", "乙供应商"));
    }

    /** A paid prepay bill of company 100 in CNY to a supplier, with one entry row per given row; returns its entry pks. */
    private static List<Object> prepay(String billno, long supplier, Map<String, Object> extra, Map<String, Object>... rows) {
        // The defaults make a paid (G) bill of company 100 in currency 1. With no rows given, a
        // single currency-1 entry row is used, so the bill always has at least one entry key to
        // return. extra is applied afterwards and overrides any default.
        Map<String, Object> values = new HashMap<>(Map.of("billno", billno, "billstatus", "G", "company", 100L, "costcompany", 100L,
                "currency", 1L, "billpayertype", "bd_supplier", "billpayerid", Store.load("bd_supplier", supplier),
                ENTRY, rows.length == 0 ? List.of(Map.of("entrycurrency", 1L)) : List.of(rows)));
        values.putAll(extra);
        DynamicObject bill = Host.seed("er_prepaybill", values);
        // Entry keys come back in the order of the given rows, so index 0 is the first row.
        return bill.getDynamicObjectCollection(ENTRY).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static FormView reimbursement(Map<String, Object> extra) {
        Map<String, Object> values = new HashMap<>(Map.of("billno", "BX001", "company", 100L, "costcompany", 100L, "applier", 10L,
                "billpayertype", "bd_supplier"));
        values.putAll(extra);
        // The bill is seeded and then opened in app er; the opened form is the parent of the draw
        // list.
        return Host.open("er_publicreimbursebill", Host.seed("er_publicreimbursebill", values).getPkValue(), "er");
    }

    private static List<Object> shown(ListView list) {
        return list.getListRows(ENTRY).stream().map(ListSelectedRow::getEntryPrimaryKeyValue).collect(Collectors.toList());
    }

    private static String lastNotice(FormView view) {
        List<String[]> n = view.getNotifications();
        // Returns null when there is no notification; element 1 of each entry holds its text.
        return n.isEmpty() ? null : n.get(n.size() - 1)[1];
    }

    @Test
    void drawListLeavesOutDrawnEntriesAndTakesOnePayerBackToTheBill() {
        // YF001 has two rows, YF002 one row from supplier 600, and YF003 sets whtaxbear.
        List<Object> first = prepay("YF001", 500L, Map.of(), Map.of("entrycurrency", 1L), Map.of("entrycurrency", 1L));
        List<Object> other = prepay("YF002", 600L, Map.of());
        prepay("YF003", 500L, Map.of("whtaxbear", true));
        // The parent already writes off YF001's first row through sourceentryid, so only YF001's
        // second row and YF002's row are offered, and YF003 is left out.
        FormView parent = reimbursement(Map.of("writeoffmoney", List.of(Map.of("sourceentryid", first.get(0), "loanbillnov1", "YF001"))));
        ListView list = Host.openList(parent, LIST, "er");
        assertEquals(List.of(first.get(1), other.get(0)), shown(list));

        // Rows of two payers are refused and the parent's payer stays empty; a single row of
        // supplier 600 then sets billpayerid to 600.
        Host.selectListRows(list, ENTRY, first.get(1), other.get(0));
        Host.click(list, "btnok");
        assertEquals("往来单位不一致，请重新选择。", lastNotice(list));
        assertNull(parent.getModel().getValue("billpayerid"));

        Host.selectListRows(list, ENTRY, other.get(0));
        Host.click(list, "btnok");
        assertEquals(600L, ((DynamicObject) parent.getModel().getValue("billpayerid")).getPkValue());
    }

    @Test
    void aPayerOnTheBillKeepsOnlyPrepaysOfItsMasterAndProjectBillsKeepTheirProjects() {
        List<Object> own = prepay("YF001", 500L, Map.of());
        List<Object> branch = prepay("YF002", 501L, Map.of(), Map.of("wbsrcbilltype", "er_applyprojectbill", "wbsrcbillno", "XM001"));
        prepay("YF003", 600L, Map.of());
        // With payer 501 on the parent, prepays of 500 and 501 show because they share a master,
        // while 600's is hidden.
        FormView parent = reimbursement(Map.of("billpayerid", Store.load("bd_supplier", 501L)));
        assertEquals(List.of(own.get(0), branch.get(0)), shown(Host.openList(parent, LIST, "er")));

        // With applyprojectbillRelated set to "2" and a project reimbursement whose entry names
        // project XM001, only the row drawn from project bill XM001 stays.
        Host.seed("er_stdconfig", Map.of("key", "applyprojectbillRelated", "value", "2"));
        parent = reimbursement(Map.of("billpayerid", Store.load("bd_supplier", 501L), "detailtype", "biztype_project",
                ENTRY, List.of(Map.of("entryprojectno", "XM001"))));
        assertEquals(List.of(branch.get(0)), shown(Host.openList(parent, LIST, "er")));
    }

    @Test
    void aCheckingPayBillFiltersByCurrencyAndByPayerOnlyWithItsParameter() {
        Host.seed("bd_currency", Map.of("id", 2L, "number", "USD", "amtprecision", 2));
        List<Object> cny = prepay("YF001", 500L, Map.of());
        prepay("YF002", 500L, Map.of("currency", 2L), Map.of("entrycurrency", 2L));
        List<Object> other = prepay("YF003", 600L, Map.of());
        // The checking pay bill is in currency 1 with payer 500, so the USD prepay is hidden while
        // supplier 600's is still shown.
        Map<String, Object> values = Map.of("billno", "HS001", "appliercompany", 100L, "company", 100L, "currency", 1L,
                "payertype", "bd_supplier", "payer", Store.load("bd_supplier", 500L));
        FormView parent = Host.open("er_checkingpaybill", Host.seed("er_checkingpaybill", values).getPkValue(), "er");
        assertEquals(List.of(cny.get(0), other.get(0)), shown(Host.openList(parent, LIST, "er")));

        // After istripupfilterbysupplier is set to "1" for company 100, only payer 500's prepay
        // remains.
        Host.seed("bos_sysparameter", Map.of("appid", "em", "org", 100L, "name", "istripupfilterbysupplier", "value", "1"));
        assertEquals(List.of(cny.get(0)), shown(Host.openList(parent, LIST, "er")));
    }

    @Test
    void withPushToPayablesOnlyOnePaidPrepayBillIsWrittenOff() {
        Host.seed("bos_sysparameter", Map.of("appid", "em", "org", 100L, "name", "isenablepushfinapbill", "value", "1"));
        List<Object> paid = prepay("YF002", 500L, Map.of());
        List<Object> unpaid = prepay("YF003", 500L, Map.of("billstatus", "E"));
        List<Object> imported = prepay("YF004", 500L, Map.of("billstatus", "E", "isimport", true));
        // The parent already writes off YF001, so picking paid YF002 is refused with a notice
        // naming both bills.
        FormView parent = reimbursement(Map.of("writeoffmoney", List.of(Map.of("sourceentryid", 1L, "loanbillnov1", "YF001"))));
        ListView list = Host.openList(parent, LIST, "er");

        Host.selectListRows(list, ENTRY, paid.get(0));
        Host.click(list, "btnok");
        assertEquals("一张对公报销单只能核销一张预付单，当前涉及：YF001、YF002。", lastNotice(list));
        assertNull(parent.getModel().getValue("billpayerid"));

        // With PubReimburseToFinApMode set to "2", unpaid YF003 (E) is refused, and its hyperlink
        // opens no form.
        Host.seed("er_stdconfig", Map.of("key", "PubReimburseToFinApMode", "value", "2"));
        Host.selectListRows(list, ENTRY, unpaid.get(0));
        Host.click(list, "btnok");
        assertEquals("预付单“YF003”未付款，不能核销。", lastNotice(list));
        int shownForms = list.getShownForms().size();
        Host.clickListHyperLink(list, ENTRY, unpaid.get(0));
        assertEquals(shownForms, list.getShownForms().size());

        // The imported bill is accepted despite status E and sets payer 500. The hyperlink on the
        // paid bill opens er_prepaybill with ismergerows FALSE.
        Host.selectListRows(list, ENTRY, imported.get(0));
        Host.click(list, "btnok");
        assertEquals(500L, ((DynamicObject) parent.getModel().getValue("billpayerid")).getPkValue());
        Host.clickListHyperLink(list, ENTRY, paid.get(0));
        FormView bill = Host.lastShown(list);
        assertEquals("er_prepaybill", bill.getFormShowParameter().getFormId());
        assertEquals(Boolean.FALSE, bill.getFormShowParameter().getCustomParam("ismergerows"));
    }
}
