/*
 * Tests merging several approved apply bills into one daily reimbursement through a single push.
 * Each test stores a company's filter-range parameter, seeds apply bills with chosen appliers,
 * orgs and companies, and pushes them together with Host.push. The result either succeeds with
 * target bills or fails with one message listing every refused bill number, comma-joined in push
 * order. Setup enables merged push in the standard config, and the last test reseeds the base
 * without that row.
 */
package kd.fi.er.formplugin.daily.botp;

import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.parameter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.host.Host;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest;

/** Job V1: apply bills pushed together into one daily reimbursement, checked against the filter range. */
public class DailyApplyMergePushDownPluginTest {
    /**
     * Convert rule id passed as the first argument of every push.
     */
    static final String RULE = "509107801872743424";
    /**
     * Message prefix; refused bill numbers are appended after the colon.
     */
    static final String REFUSED = "以下申请单不符合系统参数【关联申请单过滤范围】对应的报销条件：";

    @BeforeEach
    void start() {
        ErExpenseBaseEditTest.seedBase();
        // Turns on the merge push setting, which the range checks in these tests run under.
        Host.seed("er_stdconfig", Map.of("key", "merge.pushdown.enable", "value", "true"));
    }

    /**
     * Seeds an apply bill in status E with one row of balance 100. putAll lets extra replace any
     * default, so passing expenseentryentity swaps in a row with another balance.
     */
    static Object apply(String billno, long applier, long org, long company, Map<String, Object> extra) {
        Map<String, Object> values = new HashMap<>(Map.of("billno", billno, "billstatus", "E", "applier", applier, "org", org,
                "company", company, "currency", 1L, "expenseentryentity", List.of(Map.of("orgiexpebalanceamount", new BigDecimal("100")))));
        values.putAll(extra);
        return Host.seed("er_dailyapplybill", values).getPkValue();
    }

    @Test
    void mergedPushIsRefusedNamingTheBillOutsideTheCompanysRange() {
        parameter(110L, "relatapplybillfilterrange", "0");
        // AP001 belongs to applier 10 in dept 200 and AP002 to applier 11 in dept 310, both under
        // company 110.
        Object own = apply("AP001", 10L, 200L, 110L, Map.of());
        Object other = apply("AP002", 11L, 310L, 110L, Map.of());
        ConvertOperationResult result = Host.push(RULE, own, other);
        assertFalse(result.isSuccess());
        assertEquals(REFUSED + "AP002", result.getMessage());
        // A refused merge produces no target bill at all, not even for the bill that passed.
        assertTrue(result.getTargetDataObjects().isEmpty());
    }

    @Test
    void eachRangeDecidesWhichMergedBillsPass() {
        // 1: the department of the target's applier
        parameter(110L, "relatapplybillfilterrange", "1");
        Object sameDept = apply("AP011", 10L, 200L, 110L, Map.of());
        Object otherDept = apply("AP012", 10L, 210L, 110L, Map.of());
        // AP012 has the same applier but dept 210, so only it is refused.
        assertEquals(REFUSED + "AP012", Host.push(RULE, sameDept, otherDept).getMessage());
        // 2: the target's company; a bill with no balance left is out as well
        parameter(300L, "relatapplybillfilterrange", "2");
        Object sameCompany = apply("AP021", 11L, 310L, 300L, Map.of());
        Object otherCompany = apply("AP022", 11L, 200L, 110L, Map.of());
        Object spent = apply("AP023", 11L, 310L, 300L, Map.of("expenseentryentity", List.of(Map.of("orgiexpebalanceamount", BigDecimal.ZERO))));
        // AP022 sits in company 110, not 300; AP023 is in 300 but has a zero balance. Both are
        // listed in push order.
        assertEquals(REFUSED + "AP022,AP023", Host.push(RULE, sameCompany, otherCompany, spent).getMessage());
        // 4: the applier's bills or those naming the applier as project owner
        parameter(400L, "relatapplybillfilterrange", "4");
        Object mine = apply("AP041", 10L, 200L, 400L, Map.of());
        Object owned = apply("AP042", 11L, 310L, 400L, Map.of("projectower", new Long[]{10L}));
        Object foreign = apply("AP043", 11L, 310L, 400L, Map.of());
        Object ownedSpent = apply("AP044", 11L, 310L, 400L, Map.of("projectower", new Long[]{10L},
                "expenseentryentity", List.of(Map.of("orgiexpebalanceamount", BigDecimal.ZERO))));
        // AP042 passes because applier 10 is its project owner; AP043 has neither link, and AP044
        // is owned but has nothing left.
        assertEquals(REFUSED + "AP043,AP044", Host.push(RULE, mine, owned, foreign, ownedSpent).getMessage());
    }

    @Test
    void noCheckForOneBillOrWithoutTheRangeOrTheSetting() {
        parameter(110L, "relatapplybillfilterrange", "0");
        Object own = apply("AP001", 10L, 200L, 110L, Map.of());
        Object other = apply("AP002", 11L, 310L, 110L, Map.of());
        // Only one bill is pushed, so the range is not checked, and AP002 passes although it fails
        // when paired.
        assertTrue(Host.push(RULE, other).isSuccess());
        // Company 300 gets an empty range value, so its pair passes.
        parameter(300L, "relatapplybillfilterrange", "");
        Object noRange = apply("AP003", 10L, 310L, 300L, Map.of());
        assertTrue(Host.push(RULE, noRange, other).isSuccess());

        // Reseeding the base without adding the merge setting row lets the pair refused in the
        // first test merge.
        ErExpenseBaseEditTest.seedBase();
        parameter(110L, "relatapplybillfilterrange", "0");
        own = apply("AP001", 10L, 200L, 110L, Map.of());
        other = apply("AP002", 11L, 310L, 110L, Map.of());
        ConvertOperationResult merged = Host.push(RULE, own, other);
        assertTrue(merged.isSuccess());
        assertEquals(1, merged.getTargetDataObjects().size());
        DynamicObject bill = merged.getTargetDataObjects().get(0);
        assertEquals(110L, bill.getDynamicObject("company").getPkValue());
        // The merged bill keeps company 110 and links both apply bills as write-off rows.
        assertEquals(2, bill.getDynamicObjectCollection("writeoffapply").size());
    }
}
