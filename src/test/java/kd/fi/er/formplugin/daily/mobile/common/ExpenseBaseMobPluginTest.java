/*
 * Tests header logic on the mobile daily reimbursement bill: changing the applier, showing loan
 * balances, cascading org, company, currency and cost fields, locking a submitted bill, copying a
 * bill, and the loan bill's repayment date. Each test seeds the shared base plus company 500 and
 * opens a new or saved bill through the host. It then drives fields, buttons and picker pages and
 * checks model values, control states, the page cache and notices. Parameters are written per
 * company.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.notices;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.parameter;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.pickOnF7;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest;

/** Jobs M1-M2: the daily reimbursement bill on mobile, opened with its plugins. */
public class ExpenseBaseMobPluginTest {
    static final String FORM = "er_dailyreimbursebill_mob";

    /** The web bill's base data, and company 500 (accounting, CNY) with dept 510 and its user 12. */
    @BeforeEach
    void start() {
        ErExpenseBaseEditTest.seedBase();
        Host.seed("bos_org", Map.of("id", 500L, "number", "HD", "name", "华东公司", "parent", 100L, "iscompany", true,
                "isaccounting", true, "basecurrency", 1L));
        Host.seed("bos_org", Map.of("id", 510L, "number", "HD01", "name", "华东销售部", "parent", 500L));
        Host.seed("bos_user", Map.of("id", 12L, "number", "U12", "name", "王五", "enable", "1", "phone", "13900000012",
                "entryentity", List.of(Map.of("dpt", 510L, "post", "销售"))));
    }

    /**
     * Seeds an apply bill of applier 10 in status E for the given company, with one row holding
     * the given balance.
     */
    static void applyBill(String billno, long company, String balance) {
        Host.seed("er_dailyapplybill", Map.of("billno", billno, "billstatus", "E", "applier", 10L, "org", 200L,
                "company", company, "expenseentryentity", List.of(Map.of("orgiexpebalanceamount", new BigDecimal(balance)))));
    }

    /**
     * Lists the applybillno of each write-off row, in order.
     */
    static List<Object> applyRows(IDataModel model) {
        return model.getEntryEntity("writeoffapply").stream().map(r -> r.get("applybillno")).collect(Collectors.toList());
    }

    @Test
    void changeApplierToAnotherCompanyMovesTheBillAndPrunesApplyRows() {
        // Range 2 on company 500 keeps only apply bills of the new applier's company.
        parameter(500L, "relatapplybillfilterrange", "2");
        applyBill("AP001", 500L, "100");
        applyBill("AP002", 110L, "100");
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        for (String no : new String[]{"AP001", "AP002"}) {
            // Each bill number goes into a freshly added write-off row; addRow returns that row's
            // index.
            Host.setValue(view, "applybillno", no, Host.addRow(view, "writeoffapply"));
        }
        // lb_change opens the applier picker page, where the applier is picked on its F7 and
        // confirmed with btnok.
        Host.click(view, "lb_change");
        FormView picker = Host.lastShown(view);
        assertEquals("er_daily_applier_mb", picker.getFormShowParameter().getFormId());
        pickOnF7(picker, "applier", 12L);
        Host.click(picker, "btnok");

        // User 12's single post in dept 510 under company 500 sets org, company, cost dept and
        // cost company together.
        assertEquals(12L, pk(model, "applier", -1));
        assertEquals("王五", view.getControlState("lb_name", "text"));
        assertEquals(510L, pk(model, "org", -1));
        assertEquals(500L, pk(model, "company", -1));
        assertEquals(510L, pk(model, "costdept", -1));
        assertEquals(500L, pk(model, "costcompany", -1));
        assertEquals("销售", model.getValue("applierpositionstr"));
        assertEquals("12", view.getPageCache().get("consignorId"));
        // AP002 of company 110 is pruned and AP001 of company 500 stays, with one notice about the
        // cleared links.
        assertEquals(List.of("AP001"), applyRows(model));
        assertEquals(List.of("因“关联申请单过滤范围”公司参数设置，申请人等信息变更导致上游费用申请单关联清除，金额不能正常反写。请联系管理员调整参数设置。"),
                notices(view));
        // the single account row pays in the bill currency at rate 1
        assertEquals(1L, pk(model, "accountcurrency", 0));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) model.getValue("accexchangerate", 0)));
    }

    /** Company 300 has no parameter rows: each parameter answers its default. */
    @Test
    void applierOfAnotherCurrencyDropsAllApplyRows() {
        // Company 300 is reached through applier 11 in dept 310.
        FormView view = Host.openNew(FORM, "er");
        Host.setValue(view, "applybillno", "AP001", Host.addRow(view, "writeoffapply"));
        // The add-payer label opens a page with an applier field, which is set directly and
        // confirmed.
        Host.click(view, "labelap_addpayer");
        Host.setValue(Host.lastShown(view), "applier", 11L);
        Host.click(Host.lastShown(view), "btnok");
        assertEquals(2L, pk(view.getModel(), "currency", -1));
        // The currency moved from 1 to 2 and every apply row is dropped; unlike the range case, no
        // notice is shown.
        assertEquals(List.of(), applyRows(view.getModel()));
        assertEquals(List.of(), notices(view));
        assertEquals(2L, pk(view.getModel(), "accountcurrency", 0));
    }

    @Test
    void newBillShowsTheApplierLoanBalanceInItsCurrency() {
        // Two loans in status E count and the one in status A does not. The total 1000.005 +
        // 234.56 = 1234.565 is shown as 1,234.57, so it rounds half up to two places.
        Host.seed("er_dailyloanbill", Map.of("applier", 10L, "currency", 1L, "billstatus", "E", "balanceamount", new BigDecimal("1000.005")));
        Host.seed("er_dailyloanbill", Map.of("applier", 10L, "currency", 1L, "billstatus", "E", "balanceamount", new BigDecimal("234.56")));
        Host.seed("er_dailyloanbill", Map.of("applier", 10L, "currency", 1L, "billstatus", "A", "balanceamount", new BigDecimal("9")));
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        assertEquals(10L, pk(model, "applier", -1));
        assertEquals("张三", view.getControlState("lb_name", "text"));
        assertEquals(110L, pk(model, "paycompany", -1));
        // The balance block shows while the bill currency matches the loans' currency 1 and hides
        // after switching to 2.
        assertEquals(Boolean.TRUE, view.getControlState("flex_norepay", "visible"));
        assertEquals("¥1,234.57", view.getControlState("lab_norepayamount", "text"));
        Host.setValue(view, "currency", 2L);
        assertEquals(Boolean.FALSE, view.getControlState("flex_norepay", "visible"));
    }

    @Test
    void headCascadeMovesCompanyCurrencyPayCompanyAndCostCompany() {
        // Show type 2 on company 110 makes a head org change reach the cost dept of the expense
        // rows.
        parameter(110L, "expenseassumeshowtypes", "2");
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        Host.addRow(view, "expenseentryentity");
        // Dept 210 lies under company 110, so the company stays and row 0 takes 210.
        Host.setValue(view, "org", 210L);
        assertEquals(110L, pk(model, "company", -1));
        assertEquals(210L, pk(model, "entrycostdept", 0));

        // Cost company 300 brings its currency 2 and becomes the pay company.
        Host.setValue(view, "costcompany", 300L);
        assertEquals(2L, pk(model, "currency", -1));
        assertEquals(300L, pk(model, "paycompany", -1));
        // Cost dept 310 keeps cost company 300; dept 200 moves it back to 110 and the currency
        // back to 1.
        Host.setValue(view, "costdept", 310L);
        assertEquals(300L, pk(model, "costcompany", -1));
        Host.setValue(view, "costdept", 200L);
        assertEquals(110L, pk(model, "costcompany", -1));
        assertEquals(1L, pk(model, "currency", -1));
    }

    @Test
    void costDeptReachesTheRowsByUseModeAndShowType() {
        // Use mode 1 on company 110 copies the head cost dept into every row.
        parameter(110L, "costorgusemode", "1");
        FormView view = Host.openNew(FORM, "er");
        Host.addRow(view, "expenseentryentity");
        Host.addRow(view, "expenseentryentity");
        Host.setValue(view, "costdept", 210L);
        assertEquals(Arrays.asList(210L, 210L), rowDepts(view.getModel()));

        // Show type 3 is written for company 500 and tested as user 12, so the new bill falls
        // under company 500.
        parameter(500L, "expenseassumeshowtypes", "3");
        Host.seed("bos_org", Map.of("id", 520L, "number", "HD02", "name", "华东财务部", "parent", 500L));
        RequestContext.get().setUserId("12");
        view = Host.openNew(FORM, "er");
        Host.addRow(view, "expenseentryentity");
        Host.addRow(view, "expenseentryentity");
        Host.setValue(view, "costdept", 520L);
        // Under show type 3 only the first row takes the head cost dept; the second stays empty.
        assertEquals(Arrays.asList(520L, null), rowDepts(view.getModel()));
        assertEquals(500L, pk(view.getModel(), "costcompany", -1));
    }

    /**
     * Reads the raw id column of each row's cost dept, which can be null.
     */
    static List<Object> rowDepts(IDataModel model) {
        return model.getEntryEntity("expenseentryentity").stream().map(r -> r.get("entrycostdept_id")).collect(Collectors.toList());
    }

    @Test
    void submittedBillLocksEditingAndOffersUnsubmitToItsApplier() {
        // A bill in status B for applier 10, the default user of new bills in these tests.
        Object pk = Host.seed("er_dailyreimbursebill", Map.of("applier", 10L, "org", 200L, "company", 110L, "costdept", 200L,
                "costcompany", 110L, "currency", 1L, "billstatus", "B")).getPkValue();
        FormView view = Host.open(FORM, pk, "er");
        for (String key : new String[]{"label_expense_delete", "lb_change", "btn_expense_add"}) {
            assertEquals(Boolean.FALSE, view.getControlState(key, "visible"));
        }
        assertEquals(Boolean.TRUE, view.getControlState("bar_unsubmit", "visible"));
        // Running unsubmit brings the editing controls back.
        Host.operate(view, "unsubmit");
        assertEquals(Boolean.TRUE, view.getControlState("lb_change", "visible"));
    }

    @Test
    void copiedBillIsMarkedDatedTodayAndDropsWriteOffs() {
        Object pk = Host.seed("er_dailyreimbursebill", Map.of("applier", 10L, "org", 200L, "company", 110L, "costdept", 200L,
                "costcompany", 110L, "currency", 1L, "bizdate", "2024-05-10",
                "writeoffapply", List.of(Map.of("applybillno", "AP001")))).getPkValue();
        FormView view = Host.copy(FORM, pk, "er");
        // Copying marks the page cache and clears the write-off rows.
        assertEquals("true", view.getPageCache().get("pageCopyData"));
        assertEquals(0, view.getModel().getEntryRowCount("writeoffapply"));
        // The date is compared as yyyy-MM-dd text, so the time of day is ignored.
        assertEquals(java.time.LocalDate.now().toString(),
                new java.text.SimpleDateFormat("yyyy-MM-dd").format(view.getModel().getValue("bizdate")));
    }

    @Test
    void loanRepaymentDateFollowsBizdateByTheCompanyPeriod() {
        // With repayment days 30 on company 110, 2024-05-10 plus 30 days gives 2024-06-09.
        parameter(110L, "repaymentdays", "30");
        FormView view = Host.openNew("er_dailyloanbill_mob", "er");
        Host.setValue(view, "bizdate", "2024-05-10");
        assertEquals("2024-06-09", new java.text.SimpleDateFormat("yyyy-MM-dd").format(view.getModel().getValue("repaymentdate")));
    }
}
