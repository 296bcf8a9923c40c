/*
 * Tests how the daily reimbursement bill shows budget balances on each expense row. Each test
 * seeds base data and two expense items, and sometimes one budget record. It then opens a saved
 * bill through the host and reads the budgetamount and budgetmsg columns row by row. Later steps
 * change an item or the business date and read the columns again to see the balances recomputed.
 */
package kd.fi.er.formplugin.budget;

import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.FORM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest;

/** Job D8: budget balances on the daily reimbursement bill, answered by the budget-control replacement. */
class BillShowBudgetTest {
    /**
     * Expected text for rows whose item or period matches no budget record.
     */
    private static final String NO_CONTROL = "无预算控制";

    @BeforeEach
    void start() {
        ErExpenseBaseEditTest.seedBase();
        Host.seed("er_expenseitemedit", Map.of("id", 70L, "number", "EI01", "name", "办公费"));
        Host.seed("er_expenseitemedit", Map.of("id", 71L, "number", "EI02", "name", "招待费"));
    }

    /**
     * Seeds one budget record for company 110, period 2024-05, bound to item number EI01 (item
     * 70). Its available balance is 1000 − 200 − 300 = 500, which is the 500.00 the tests expect.
     */
    private static void budget(String currency) {
        Host.seed("eb_budget", Map.of("entity", FORM, "org", 110L, "period", "2024-05", "currency", currency,
                "budget", new BigDecimal("1000"), "occupation", new BigDecimal("200"), "execute", new BigDecimal("300"),
                "dimensions", List.of(Map.of("dimension", "Account", "prop", "expenseentryentity.expenseitem", "number", "EI01"))));
    }

    /**
     * Builds a bill with one row per item id, each of amount 50 charged to dept 200 and company
     * 110, then saves and reopens it. A HashMap copy is needed because Map.of is immutable and
     * rejects null, so bizdate is put in only when given.
     */
    private static FormView openBill(Object bizdate, Long... items) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Long item : items) {
            rows.add(Map.of("expenseitem", item, "entrycostdept", 200L, "entrycostcompany", 110L, "expenseamount", new BigDecimal("50")));
        }
        Map<String, Object> values = new HashMap<>(Map.of("applier", 10L, "org", 200L, "company", 110L, "costdept", 200L,
                "costcompany", 110L, "currency", 1L, "billstatus", "A", "expenseentryentity", rows));
        if (bizdate != null) {
            values.put("bizdate", bizdate);
        }
        DynamicObject bill = Host.seed(FORM, values);
        return Host.open(FORM, bill.getPkValue(), "er");
    }

    /**
     * Collects the given field from every expense row in row order, so assertions compare whole
     * columns.
     */
    private static List<Object> column(IDataModel model, String field) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < model.getEntryRowCount("expenseentryentity"); i++) {
            out.add(model.getValue(field, i));
        }
        return out;
    }

    @Test
    void balanceGoesToTheRowOfTheEntrySeqAndFollowsTheItem() {
        budget("CNY");
        FormView view = openBill("2024-05-10", 70L, 71L);
        IDataModel model = view.getModel();
        // Item 70 matches the EI01 dimension and gets 500.00; item 71 matches nothing.
        assertEquals(List.of("¥500.00", NO_CONTROL), column(model, "budgetamount"));
        assertEquals("预算数:¥1,000.00 占用数:¥200.00 执行数:¥300.00 可用预算余额：¥500.00。", model.getValue("budgetmsg", 0));
        assertTrue((Boolean) model.getValue("isquerybudget"));
        // Filling the balances on open must not leave the model marked as changed.
        assertFalse(model.getDataChanged());

        // Switching row 1 to item 70 recomputes that row against the same budget.
        Host.setValue(view, "expenseitem", 70L, 1);
        assertEquals("¥500.00", model.getValue("budgetamount", 1));

        // June falls outside the 2024-05 period, so no row matches and the messages fall back to a
        // dash.
        Host.setValue(view, "bizdate", "2024-06-01");
        assertEquals(List.of(NO_CONTROL, NO_CONTROL), column(model, "budgetamount"));
        assertEquals(List.of("-", "-"), column(model, "budgetmsg"));
    }

    @Test
    void recordWithoutSeqIsMatchedByDimensionInTheBudgetCurrency() {
        budget("USD");
        IDataModel model = openBill("2024-05-20", 70L, 70L, 71L).getModel();
        // Both item-70 rows match the one record, and amounts are formatted with the budget's
        // currency symbol, not the bill's.
        assertEquals(List.of("$500.00", "$500.00", NO_CONTROL), column(model, "budgetamount"));
        assertEquals("预算数:$1,000.00 占用数:$200.00 执行数:$300.00 可用预算余额：$500.00。", model.getValue("budgetmsg", 1));
    }

    @Test
    void failedBudgetAnswerBlanksTheRows() {
        budget("CNY");
        // With no bizdate the lookup has no period; the test expects empty amounts rather than the
        // no-control text.
        IDataModel model = openBill(null, 70L, 71L).getModel();
        assertEquals(List.of("", ""), column(model, "budgetamount"));
        assertEquals(List.of("-", "-"), column(model, "budgetmsg"));
    }

    @Test
    void budgetOffHidesTheControlsAndQueriesNothing() {
        // No budget record is seeded here: the view hides the budget controls, and a later item
        // change leaves the amount null.
        FormView view = openBill("2024-05-10", 70L);
        assertEquals(Boolean.FALSE, view.getControlState("viewbudget", "visible"));
        assertEquals(Boolean.FALSE, view.getControlState("budgetamount", "visible"));
        Host.setValue(view, "expenseitem", 71L, 0);
        assertNull(view.getModel().getValue("budgetamount", 0));
    }
}
