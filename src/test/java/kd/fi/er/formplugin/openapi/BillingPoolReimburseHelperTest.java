/*
 * Drives BillingPoolReimburseHelper.reimburseFromBillingPool, which makes a daily reimbursement
 * bill from billing pools or adds pools to an existing draft, and checks its result DTO against
 * the bill read back from Store. Each test builds a request model with request, sometimes adds
 * apply bill references, calls the helper one or more times and compares whole columns through
 * column and amounts. seed rebuilds the shared data before every test, so pool balances or
 * statuses changed by one test do not reach the next.
 */
package kd.fi.er.formplugin.openapi;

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
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.fi.er.business.ai.service.dto.ApplyBillRef;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;
import kd.fi.er.business.ai.service.dto.DrawApplyResultDTO;
import kd.fi.er.formplugin.invoicecloud.v2.InvoiceCloudFixture;

/**
 * Job P2: a daily reimbursement bill made or edited from billing pools through the open-API
 * helper. Pools 101 (invoice 1001, 113) and 102 (invoice 2002, 206) are of business item 66,
 * whose only expense item is 901; apply bill 501 (SQ1) is audited.
 */
public class BillingPoolReimburseHelperTest {
    static final String DAILY = InvoiceCloudFixture.DAILY;

    @BeforeEach
    void seed() {
        InvoiceCloudFixture.seed();
        Host.seed("er_expenseitemedit", Map.of("id", 901L, "number", "EI01", "name", "办公费"));
        // Business item 66 maps one row to expense item 901, while item 67 has no rows; the two
        // are used to mix business items.
        Host.seed("er_standard_type", Map.of("id", 66L, "number", "BI66", "entryentity", List.of(Map.of("specialbill", "A", "expenseitem", 901L))));
        Host.seed("er_standard_type", Map.of("id", 67L, "number", "BI67"));
        pool(101L, "4", "1001", "113", "13", 66L);
        pool(102L, "10", "2002", "206", "6", 66L);
        // Apply bill 501 holds a balance of 100 in both amount fields, which the drawn write-off
        // row refers to.
        Host.seed("er_dailyapplybill", Map.of("id", 501L, "billno", "SQ1", "billstatus", "E", "applier", 10L, "org", 200L,
                "company", 110L, "currency", 1L, "expenseentryentity", List.of(Map.of("orgiexpebalanceamount", new BigDecimal("100"),
                        "expebalanceamount", new BigDecimal("100")))));
    }

    /**
     * Stores a pool with status E whose balance equals its total and whose single detail row
     * carries total minus tax; pool(101L, "4", "1001", "113", "13", 66L) gives billno BP101,
     * invoice code 044001, balance 113, net 100 and tax 13.
     */
    static void pool(long id, String type, String no, String total, String tax, long bizItem) {
        // Map.of takes at most ten pairs, so the values are split over a HashMap and a putAll.
        Map<String, Object> values = new HashMap<>(Map.of("id", id, "billno", "BP" + id, "billstatus", "E", "serialno", "P" + id,
                "invoicetype", type, "invoicecode", "04400" + no.charAt(0), "invoiceno", no, "invoicedate", "2024-05-08",
                "totalamount", total, "taxamount", tax));
        values.putAll(Map.of("oribalanceamount", total, "bizitem", bizItem, "costcompany", 110L, "buyername", "华南公司",
                "buyertaxno", "91440000HN", "detailentry", List.of(Map.of("goodsname", "*办公用品*" + no, "detailamount",
                        new BigDecimal(total).subtract(new BigDecimal(tax)), "taxamount", tax, "num", "1"))));
        Host.seed("er_billingpool", values);
    }

    /**
     * A billId of 0 asks for a new bill; a stored id names the draft that the pools are added to.
     */
    static BillingPoolReimburseReqModel request(long billId, Long... poolIds) {
        BillingPoolReimburseReqModel req = new BillingPoolReimburseReqModel();
        req.setTargetEntityId(DAILY);
        req.setBillId(billId);
        req.setBillingPoolIds(List.of(poolIds));
        return req;
    }

    static List<Object> column(DynamicObject bill, String entry, String field) {
        return bill.getDynamicObjectCollection(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    static List<String> amounts(DynamicObject bill, String entry, String field) {
        // Strips trailing zeros so that 100.00 and 100 both compare as "100".
        return column(bill, entry, field).stream().map(a -> ((BigDecimal) a).stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }

    @Test
    void poolsOfOneBusinessItemBecomeASavedBillWithTheDrawnApplyBill() {
        BillingPoolReimburseReqModel req = request(0L, 101L, 102L);
        ApplyBillRef ref = new ApplyBillRef();
        ref.setApplyBillId(501L);
        ref.setApplyBillType("er_dailyapplybill");
        req.setApplyBillRefs(List.of(ref));
        BillingPoolReimburseResultDTO result = BillingPoolReimburseHelper.reimburseFromBillingPool(req);

        assertEquals(Boolean.TRUE, result.getSuccess(), result.getMessage());
        DynamicObject bill = Store.load(DAILY, result.getBillId());
        assertEquals(bill.getString("billno"), result.getBillNo());
        assertEquals(List.of("1001", "2002"), column(bill, "invoiceentry", "invoiceno"));
        assertEquals(List.of("SQ1"), column(bill, "writeoffapply", "applybillno"));
        assertEquals(66L, bill.getLong("bizitem_id"));
        assertEquals(10L, bill.getLong("applier_id"));
        // Every expense row gets item 901, the only expense item of business item 66.
        assertTrue(bill.getDynamicObjectCollection("expenseentryentity").stream().allMatch(r -> r.getLong("expenseitem_id") == 901L));
        // The expense-entry explanation stays null when the expense item could be settled.
        assertNull(result.getExpenseEntryResult());
        DrawApplyResultDTO drawn = result.getDrawApplyResults().get(0);
        assertEquals(List.of(501L, "SQ1", true), List.of(drawn.getApplyBillId(), drawn.getApplyBillNo(), drawn.getSuccess()));
        // The submit-validate map carries the bill id as a string next to the bill number, and the
        // bill stays in status A.
        assertEquals(Map.of("billId", String.valueOf(result.getBillId()), "success", true, "billNo", result.getBillNo()), result.getSubmitValidate());
        assertEquals("A", bill.getString("billstatus"));
    }

    @Test
    void anEditedDraftTakesPoolsOfItsOwnBusinessItemOnly() {
        Host.seed(DAILY, Map.of("id", 7001L, "billno", "BX1", "applier", 10L, "org", 200L, "company", 110L, "costdept", 200L,
                "costcompany", 110L, "currency", 1L, "billstatus", "A", "bizitem", 66L));
        // syncPoolAttach copies pool attachments onto the bill; both pools hold an attachment with
        // the same uid and url, and the bill ends up with a single one.
        Host.seed("er_stdconfig", Map.of("key", "syncPoolAttach", "value", "true"));
        Host.seed("bos_attachment", Map.of("billtype", "er_billingpool", "interid", 101L, "uid", "u1", "name", "1001.pdf", "url", "/er/1001.pdf"));
        Host.seed("bos_attachment", Map.of("billtype", "er_billingpool", "interid", 102L, "uid", "u1", "name", "1001.pdf", "url", "/er/1001.pdf"));
        DynamicObject partlyReimbursed = Store.load("er_billingpool", 101L);
        // Pool 101's balance drops to 100 out of its 113 total, so the bill takes 100 and 206 and
        // approves 306.
        partlyReimbursed.set("oribalanceamount", new BigDecimal("100"));
        Store.save(partlyReimbursed);
        BillingPoolReimburseResultDTO result = BillingPoolReimburseHelper.reimburseFromBillingPool(request(7001L, 101L, 102L));

        assertEquals(List.of(true, 7001L, "BX1"), List.of(result.getSuccess(), result.getBillId(), result.getBillNo()), result.getMessage());
        DynamicObject bill = Store.load(DAILY, 7001L);
        assertEquals(List.of("1001", "2002"), column(bill, "invoiceentry", "invoiceno"));
        // the invoice rows name their pool, and its usable balance is what the bill takes
        assertEquals(List.of(101L, 102L), column(bill, "invoiceentry", "billingpoolid"));
        assertEquals(List.of(true, true), column(bill, "invoiceentry", "ispool"));
        assertEquals(List.of("100", "206"), amounts(bill, "invoiceentry", "poolreimburseamount"));
        assertEquals(List.of("100", "206"), amounts(bill, "expenseentryentity", "expenseamount"));
        assertEquals(0, new BigDecimal("306").compareTo(bill.getBigDecimal("approveamount")));
        assertEquals(List.of("/er/1001.pdf"), Store.list("bos_attachment").stream().filter(a -> DAILY.equals(a.getString("billtype")))
                .map(a -> a.getString("url")).collect(Collectors.toList()));

        // Pool 103 of business item 67 does not match the draft's item 66 and is refused.
        pool(103L, "4", "3001", "50", "0", 67L);
        result = BillingPoolReimburseHelper.reimburseFromBillingPool(request(7001L, 103L));
        assertEquals(List.of(false, "所选账单池的业务事项与单据已有业务事项不一致，不允许导入。"), List.of(result.getSuccess(), result.getMessage()));

        DynamicObject submitted = Store.load(DAILY, 7001L);
        // In status B the draft refuses imports and keeps its two invoice rows.
        submitted.set("billstatus", "B");
        Store.save(submitted);
        result = BillingPoolReimburseHelper.reimburseFromBillingPool(request(7001L, 101L));
        assertEquals("当前单据状态不允许导入账单。", result.getMessage());
        assertEquals(2, Store.load(DAILY, 7001L).getDynamicObjectCollection("invoiceentry").size());
    }

    @Test
    void poolsThatCannotGoTogetherMakeNoBill() {
        pool(103L, "4", "3001", "50", "0", 67L);
        // For a new bill, pools of items 66 and 67 together are refused.
        BillingPoolReimburseResultDTO result = BillingPoolReimburseHelper.reimburseFromBillingPool(request(0L, 101L, 103L));
        assertEquals(List.of(false, "所选账单的业务事项不一致，不允许生成报销单。"), List.of(result.getSuccess(), result.getMessage()));

        DynamicObject draft = Store.load("er_billingpool", 102L);
        // A pool in status A is refused by its billno, and neither refusal stores a daily bill.
        draft.set("billstatus", "A");
        Store.save(draft);
        result = BillingPoolReimburseHelper.reimburseFromBillingPool(request(0L, 101L, 102L));
        assertEquals("所选账单BP102状态不是已审核或报销中。", result.getMessage());
        assertTrue(Store.list(DAILY).isEmpty());
    }

    @Test
    void withSeveralUsableItemsTheRowsAreLeftForTheCallerToChoose() {
        Host.seed("er_expenseitemedit", Map.of("id", 902L, "number", "EI02", "name", "差旅费"));
        // A stored bill of applier 10 uses item 902; the expected item list puts 902 ahead of 901.
        Host.seed(DAILY, Map.of("applier", 10L, "billstatus", "E", "expenseentryentity", List.of(Map.of("expenseitem", 902L))));
        for (long id : new long[]{101L, 102L}) {
            DynamicObject pool = Store.load("er_billingpool", id);
            // With no business item on either pool, the bill gets the fixed business item asserted
            // below and its expense rows keep item 0 for the caller to set.
            pool.set("bizitem", null);
            Store.save(pool);
        }
        BillingPoolReimburseReqModel req = request(0L, 101L, 102L);
        ApplyBillRef ref = new ApplyBillRef();
        // Apply bill 502 is not stored; drawing it fails on its own result while the bill is still
        // made.
        ref.setApplyBillId(502L);
        ref.setApplyBillType("er_dailyapplybill");
        req.setApplyBillRefs(List.of(ref));
        BillingPoolReimburseResultDTO result = BillingPoolReimburseHelper.reimburseFromBillingPool(req);

        assertEquals(Boolean.TRUE, result.getSuccess(), result.getMessage());
        DynamicObject bill = Store.load(DAILY, result.getBillId());
        assertEquals(1731896658717035520L, bill.getLong("bizitem_id"));
        assertEquals(List.of(0L, 0L), bill.getDynamicObjectCollection("expenseentryentity").stream()
                .map(r -> r.getLong("expenseitem_id")).collect(Collectors.toList()));
        assertEquals(List.of(List.of(1, "1001"), List.of(2, "2002")), result.getExpenseEntryResult().getExpenseEntryExplain().stream()
                .map(e -> List.of(e.getSeq(), e.getInvoiceNoEntry())).collect(Collectors.toList()));
        // Explanation row 1 carries pool 101's whole 113 as its amount.
        assertEquals(0, new BigDecimal("113").compareTo(result.getExpenseEntryResult().getExpenseEntryExplain().get(0).getExpenseAmount()));
        assertEquals(List.of("902", "901"), result.getExpenseEntryResult().getExpenseItem().stream().map(i -> i.get("id")).collect(Collectors.toList()));
        DrawApplyResultDTO drawn = result.getDrawApplyResults().get(0);
        assertEquals(List.of(false, "所选单据（502）不存在或已被删除。"), List.of(drawn.getSuccess(), drawn.getFailMessage()));
    }
}
