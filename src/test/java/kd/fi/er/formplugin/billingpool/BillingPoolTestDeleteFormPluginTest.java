/*
 * Checks the test-delete form, which force-deletes billing pools named by invoice numbers.
 * Deleting a pool also removes the daily bill it came into, the invoice-cloud links of both, and
 * the mail records that held only deleted pools. Mail records that also hold other pools have
 * their rows cleared instead. Each deleted invoice is written to the operation log. A report goes
 * into the "information" field, and a confirmation box comes first unless "needconfirm" is off.
 * Production, a disabled switch or a user of another type stop the delete before anything is
 * removed.
 */
package kd.fi.er.formplugin.billingpool;

import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.notices;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.formplugin.invoicecloud.v2.InvoiceCloudFixture;

import invoicecloud.InvoiceCloudServer;

/**
 * Job P1: the test-delete form force-deletes billing pools by invoice number. Pools 101 (INV1)
 * and 102 (INV2) both came into daily bill 7001 (BX1); pool 103 (INV3) is kept. Mail record 601
 * holds only pools 101 and 102, mail record 602 holds pools 101 and 103.
 */
public class BillingPoolTestDeleteFormPluginTest {
    static final String FORM = "er_billingpool_testdelete";
    static final String DAILY = InvoiceCloudFixture.DAILY;

    @BeforeEach
    void seed() {
        InvoiceCloudFixture.seed();
        // User type 1 passes the user gate; the gate test sets type 2 to be refused.
        DynamicObject user = Store.load("bos_user", 10L);
        user.set("usertype", 1);
        Store.save(user);
        // The enabling switch. The gate test deletes every config row to show the refusal when it
        // is missing.
        Host.seed("er_stdconfig", Map.of("key", "er.test.delete.enable", "value", "true"));
        Host.seed(DAILY, Map.of("id", 7001L, "billno", "BX1", "applier", 10L, "org", 200L, "company", 110L, "costdept", 200L,
                "costcompany", 110L, "currency", 1L, "billstatus", "A"));
        pool(101L, "INV1");
        pool(102L, "INV2");
        // Pool 103 has no voucher row, so it links to no bill and survives both deletes.
        Host.seed("er_billingpool", Map.of("id", 103L, "billno", "BP103", "invoiceno", "INV3", "costcompany", 110L));
        Host.seed("er_mail_invoice_scan", Map.of("id", 601L, "invoicefileentry", List.of(
                Map.of("billingpoolid", 101L, "billingpoolno", "BP101"), Map.of("billingpoolid", 102L, "billingpoolno", "BP102"))));
        Host.seed("er_mail_invoice_scan", Map.of("id", 602L, "invoicefileentry", List.of(
                Map.of("billingpoolid", 101L, "billingpoolno", "BP101"), Map.of("billingpoolid", 103L, "billingpoolno", "BP103"))));
        // the cloud links S1 to pool BP101 and S2 to bill BX1
        InvoiceCloudServer.issue("044002", "2002", new BigDecimal("206"));
        InvoiceCloudServer.call("validate", new JSONObject(Map.of("serialNo", "S1", "billId", "BP101")));
        InvoiceCloudServer.call("validate", new JSONObject(Map.of("serialNo", "S2", "billId", "BX1")));
    }

    /**
     * Each such pool's voucher row points at entry 1 of daily bill 7001, so pools 101 and 102
     * share one bill.
     */
    static void pool(long id, String invoiceNo) {
        Host.seed("er_billingpool", Map.of("id", id, "billno", "BP" + id, "invoiceno", invoiceNo, "costcompany", 110L,
                "voucherentity", List.of(Map.of("entityid", DAILY, "relbillid", 7001L, "relentryid", 1L))));
    }

    static boolean exists(String entity, long id) {
        // Checks by query for a row with this id, whether or not it has been loaded.
        return QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", id)});
    }

    static FormView form(String invoiceNos, boolean confirm) {
        // Fills the invoice list and the confirmation flag on a new form; nothing runs until
        // "btndelete" is clicked.
        FormView view = Host.openNew(FORM, "er");
        Host.setValue(view, "invoicenos", invoiceNos);
        Host.setValue(view, "needconfirm", confirm);
        return view;
    }

    static String information(FormView view) {
        return (String) view.getModel().getValue("information");
    }

    @Test
    void confirmedDeleteRemovesThePoolsWithTheirBillMailAndCloudLinks() {
        // A full-width comma and a newline both separate numbers, giving three invoices, and INV9
        // matches no pool.
        FormView view = form("INV1，INV2\nINV9", true);
        Host.click(view, "btndelete");
        // The confirmation box is still open, so nothing is deleted yet.
        assertTrue(exists("er_billingpool", 101L));
        Host.answer(view, MessageBoxResult.OK);

        assertNull(Store.load("er_billingpool", 101L));
        assertNull(Store.load("er_billingpool", 102L));
        assertTrue(exists("er_billingpool", 103L));
        assertNull(Store.load(DAILY, 7001L));
        assertTrue(InvoiceCloudServer.linkedTo("BP101").isEmpty());
        assertTrue(InvoiceCloudServer.linkedTo("BX1").isEmpty());
        assertNull(Store.load("er_mail_invoice_scan", 601L));
        DynamicObject kept = Store.load("er_mail_invoice_scan", 602L);
        DynamicObject cleared = kept.getDynamicObjectCollection("invoicefileentry").get(0);
        // Mail record 602 survives because it still holds pool 103. Its row for pool 101 is reset
        // to id 0 and an empty number, with an update time stamped.
        assertEquals(0L, cleared.getLong("billingpoolid"));
        assertEquals("", cleared.getString("billingpoolno"));
        assertNotNull(cleared.getDate("updatetime"));
        assertEquals(103L, kept.getDynamicObjectCollection("invoicefileentry").get(1).getLong("billingpoolid"));
        // One log entry per deleted invoice, with the invoice number as bill number.
        assertEquals(Set.of("INV1", "INV2"), Set.copyOf(QueryServiceHelper.query("bos_operationlog", "billno",
                new QFilter[]{new QFilter("opname", "=", "测试删除账单池")}).stream().map(r -> r.getString("billno")).toList()));

        String text = information(view);
        // The report opens with operator and count, lists each success, and ends with the totals
        // and each number with no pool. The notice gives the success count only.
        assertTrue(text.startsWith("操作人：张三\n发票号数量：3\n\n"), text);
        assertTrue(text.contains("✓ INV1 删除成功\n") && text.contains("✓ INV2 删除成功\n"), text);
        assertTrue(text.endsWith("成功：2 条\n失败：0 条\n未找到账单池：1 条\n  INV9\n"), text);
        assertEquals(List.of("删除完成，成功2条。"), notices(view));
    }

    @Test
    void aCancelledConfirmDeletesNothingAndNoConfirmDeletesAtOnce() {
        FormView view = form("INV1", true);
        Host.click(view, "btndelete");
        // Cancelling deletes nothing and writes no report.
        Host.answer(view, MessageBoxResult.Cancel);
        assertTrue(exists("er_billingpool", 101L));
        assertEquals("", information(view));

        // Without confirmation the click deletes at once. Pool 102 stays, although it shares bill
        // 7001, because only INV1 was asked for.
        Host.setValue(view, "needconfirm", false);
        Host.click(view, "btndelete");
        assertNull(Store.load("er_billingpool", 101L));
        assertTrue(exists("er_billingpool", 102L));
    }

    @Test
    void theGatesRefuseInProductionWithTheSwitchOffAndForOtherUsers() {
        FormView view = form("INV1", false);
        // The production flag is cleared in finally, so later tests run outside production even
        // when the click throws.
        System.setProperty("env.type", "prod");
        try {
            Host.click(view, "btndelete");
        } finally {
            System.clearProperty("env.type");
        }
        // Gate refusals go to "information", not to notifications, and delete nothing.
        assertEquals("生产环境禁止使用测试删除功能。", information(view));

        Store.list("er_stdconfig").forEach(row -> Store.delete("er_stdconfig", row.getPkValue()));
        Host.click(view, "btndelete");
        assertEquals("测试删除功能未启用。", information(view));

        Host.seed("er_stdconfig", Map.of("key", "er.test.delete.enable", "value", "true"));
        DynamicObject user = Store.load("bos_user", 10L);
        user.set("usertype", 2);
        Store.save(user);
        Host.click(view, "btndelete");
        assertEquals("仅全功能用户可使用测试删除功能。", information(view));
        assertTrue(exists("er_billingpool", 101L));
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    void recordsOpenInFormsAreRemovedByTheRawDeletes() {
        // The pool and the daily bill are open in forms while the delete runs.
        Host.open("er_billingpool", 101L, "er");
        Host.open(DAILY, 7001L, "er");
        FormView view = form("INV1", false);
        // A "#" line and a malformed table name in the related-table text do not stop INV1 from
        // being deleted.
        Host.setValue(view, "reltbl", "# 日常报销单\n" + DAILY + ": t_er_dailyreimbursebill, bad-name");
        Host.click(view, "btndelete");

        assertNull(Store.load("er_billingpool", 101L));
        assertNull(Store.load(DAILY, 7001L));
        // the raw deletes touch pool 101 only: pool 102 keeps its voucher row
        assertEquals(1, Store.load("er_billingpool", 102L).getDynamicObjectCollection("voucherentity").size());
        assertTrue(information(view).contains("✓ INV1 删除成功\n"), information(view));
        assertEquals(List.of("删除完成，成功1条。"), notices(view));
    }
}
