/*
 * Tests that pushing a trip request with the shared RULE copies qualifying daily loans into the
 * target's clearloanentry. start seeds request TR100 with one trip entry and keeps its id in
 * reqId. loan seeds loan bills pointing at a request, and each test pushes and reads the
 * clear-loan rows.
 */
package kd.fi.er.formplugin.botp.tripbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest;

/** Job V6: loans paid against a trip request are carried into the reimbursement's clearloanentry. */
public class TripReqInterCarryLoanBillPluginTest {
    static final String RULE = TripReqBillToGridStyleReimburseConvertPluginTest.RULE;

    /**
     * Reassigned before each test by start, so every test works on a fresh request id.
     */
    Object reqId;

    @BeforeEach
    void start() {
        ErExpenseBaseEditTest.seedBase();
        reqId = Host.seed("er_tripreqbill", Map.of("billno", "TR100", "billstatus", "E", "applier", 10L, "company", 110L, "currency", 1L,
                "tripentry", List.of(Map.of("vehicles", "", "tripday", 1)))).getPkValue();
    }

    /**
     * Seeds loan id with one expense row whose id is id*10+1, so loan 50 gives entry 501. The
     * row's sourcebillid points at reqId, and its original and local balances both equal balance.
     */
    static void loan(long id, String status, Object reqId, String balance) {
        Map<String, Object> row = new HashMap<>(Map.of("id", id * 10 + 1, "sourcebillid", reqId, "entrycurrency", 1L,
                "exchangerate", BigDecimal.ONE, "orgiexpebalanceamount", new BigDecimal(balance), "expebalanceamount", new BigDecimal(balance),
                "entrycostdept", 200L));
        Host.seed("er_dailyloanbill", Map.of("id", id, "billno", "LN" + id, "billstatus", status, "description", "差旅借款",
                "bizdate", "2024-05-01", "expenseentryentity", List.of(row)));
    }

    @Test
    void paidLoanAgainstTheRequestBecomesAClearLoanRow() {
        loan(50L, "G", reqId, "300");
        // Expected: loan id 50, entry id 501, 300 in both amounts and cost department 200 from the
        // loan entry. The link row records the loan's expense entry table, bill 50 and entry 501.
        FormView view = Host.showPushed(Host.push(RULE, reqId), "er");
        IDataModel model = view.getModel();
        assertEquals(1, model.getEntryRowCount("clearloanentry"));
        DynamicObject row = model.getEntryRowEntity("clearloanentry", 0);
        assertEquals(50L, row.get("loanbillid"));
        assertEquals(501L, row.get("reqaccountentryid"));
        assertEquals("LN50", row.get("loanbillno"));
        assertEquals("er_dailyloanbill", row.get("srcbilltype"));
        assertEquals(0, new BigDecimal("300").compareTo(row.getBigDecimal("loanclearoriamount")));
        assertEquals(0, new BigDecimal("300").compareTo(row.getBigDecimal("loanclearamount")));
        assertEquals(200L, row.get("sourceentrycostdept_id"));
        DynamicObject link = row.getDynamicObjectCollection("clearloanentry_lk").get(0);
        assertEquals(TableDefine.tableIdOf("er_dailyloanbill", "expenseentryentity"), link.get("clearloanentry_lk_stableid"));
        assertEquals(50L, link.get("clearloanentry_lk_sbillid"));
        assertEquals(501L, link.get("clearloanentry_lk_sid"));
    }

    @Test
    void onlyPaidLoansOfTheRequestWithABalanceQualify() {
        // Of the four loans, only 50 qualifies: 60 has status E, 70 a zero balance, and 80 points
        // at request 999.
        loan(50L, "G", reqId, "300");
        loan(60L, "E", reqId, "200");
        loan(70L, "G", reqId, "0");
        loan(80L, "G", 999L, "100");
        DynamicObjectCollection rows = Host.push(RULE, reqId).getTargetDataObjects().get(0).getDynamicObjectCollection("clearloanentry");
        assertEquals(List.of(50L), rows.stream().map(r -> r.get("loanbillid")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void mobilePushCarriesNoLoans() {
        loan(50L, "G", reqId, "300");
        PushArgs args = new PushArgs();
        args.setRuleId(RULE);
        args.getSelectedRows().add(new ListSelectedRow(reqId));
        // Both the ismobilepush custom param and the same flag in ActionLocalCache are expected to
        // leave clearloanentry empty, even though loan 50 would otherwise qualify.
        args.getCustomParams().put("ismobilepush", "true");
        assertTrue(ConvertServiceHelper.push(args).getTargetDataObjects().get(0).getDynamicObjectCollection("clearloanentry").isEmpty());

        ActionLocalCache.get().put("ismobilepush", Boolean.TRUE);
        assertTrue(Host.push(RULE, reqId).getTargetDataObjects().get(0).getDynamicObjectCollection("clearloanentry").isEmpty());
    }
}
