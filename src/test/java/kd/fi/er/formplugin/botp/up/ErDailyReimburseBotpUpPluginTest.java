/*
 * Tests on the daily reimbursement form: drawing apply bills into writeoffapply rows through the
 * er_apply_draw picker, and deleting an apply row together with the loan write-off rows drawn from
 * it. They also cover choosing orders into one expense row, opening the source apply bill from its
 * hyperlink, and dropping write-off rows when the cost company changes. apply seeds apply bills
 * with defaults that each test overrides. Forms are opened through Host and read back from their
 * model.
 */
package kd.fi.er.formplugin.botp.up;

import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.parameter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest;

/** Jobs V2-V4 on the daily reimbursement bill: draw apply bills, delete an apply row with its loans, orders into an expense row. */
public class ErDailyReimburseBotpUpPluginTest {
    static final String FORM = "er_dailyreimbursebill";

    @BeforeEach
    void start() {
        ErExpenseBaseEditTest.seedBase();
        // Company 110 gets relatapplybillfilterrange 0 for every test;
        // projectOwnersAreOfferedTheirApplyBills overrides it with 4.
        parameter(110L, "relatapplybillfilterrange", "0");
    }

    /**
     * Defaults are status E, applier 10, org 200, company 110, currency 1 and one expense row with
     * a balance of 100. putAll replaces whole keys, so an extra expenseentryentity replaces the
     * row list rather than adding to it.
     */
    static DynamicObject apply(String billno, Map<String, Object> extra) {
        Map<String, Object> values = new HashMap<>(Map.of("billno", billno, "billstatus", "E", "applier", 10L, "org", 200L,
                "company", 110L, "currency", 1L, "expenseentryentity", List.of(Map.of("orgiexpebalanceamount", new BigDecimal("100"),
                        "expebalanceamount", new BigDecimal("100")))));
        values.putAll(extra);
        return Host.seed("er_dailyapplybill", values);
    }

    /**
     * Reads one field from each row of the named entry of a form model, in row order.
     */
    static List<Object> column(IDataModel model, String entry, String field) {
        return model.getEntryEntity(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    void drawnApplyBillsFillTheWriteOffRows() {
        // AP001's first row has a zero balance, so only its second row, with 75, is expected to be
        // drawn.
        DynamicObject first = apply("AP001", Map.of("expenseentryentity", List.of(Map.of("orgiexpebalanceamount", BigDecimal.ZERO),
                Map.of("orgiexpebalanceamount", new BigDecimal("75"), "expebalanceamount", new BigDecimal("75")))));
        apply("AP002", Map.of("expenseentryentity", List.of(Map.of("orgiexpebalanceamount", new BigDecimal("330"),
                "expebalanceamount", new BigDecimal("330"), "exchangerate", BigDecimal.ONE))));
        // AP003 to AP005 differ from the default in applier, currency or status and are not
        // offered. AP006 matches and is offered but never picked.
        apply("AP003", Map.of("applier", 11L));
        apply("AP004", Map.of("currency", 2L));
        apply("AP005", Map.of("billstatus", "B"));
        apply("AP006", Map.of());
        FormView view = Host.openNew(FORM, "er");
        // addapplycheck reports no success but still shows the picker. The picker gets the bill
        // list, the entry key and writeofftype false as custom params.
        assertFalse(Host.operate(view, "addapplycheck").isSuccess());
        FormView picker = Host.lastShown(view);
        assertEquals("er_apply_draw", picker.getFormShowParameter().getFormId());
        List<Map<String, Object>> offered = picker.getFormShowParameter().getCustomParam("billlist");
        assertEquals(List.of("AP001", "AP002", "AP006"), offered.stream().map(r -> r.get("billno")).collect(Collectors.toList()));
        assertEquals("expenseentryentity", offered.get(0).get("entrykey"));
        assertEquals(Boolean.FALSE, picker.getFormShowParameter().getCustomParam("writeofftype"));

        assertEquals(List.of("AP001", "AP002", "AP006"), column(picker.getModel(), "billentry", "billno"));
        Host.selectRows(picker, "billentry", 0, 1);
        Host.click(picker, "btnok");
        IDataModel model = view.getModel();
        assertEquals(List.of("AP001", "AP002"), column(model, "writeoffapply", "applybillno"));
        // The source apply bill id is stored as a string, while the source entry id keeps its key
        // type.
        assertEquals(String.valueOf(first.getPkValue()), model.getValue("sourceapplybillid", 0));
        assertEquals(first.getDynamicObjectCollection("expenseentryentity").get(1).getPkValue(), model.getValue("sourceapplyentryid", 0));
        // the balances to write off, and the drawn expense rows with their amounts
        assertEquals(List.of(75, 330), column(model, "writeoffapply", "applybalanceamount").stream()
                .map(v -> ((BigDecimal) v).intValue()).collect(Collectors.toList()));
        assertEquals(List.of(75, 330), column(model, "expenseentryentity", "expeapprovecurramount").stream()
                .map(v -> ((BigDecimal) v).intValue()).collect(Collectors.toList()));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) model.getValue("applyexchangerate", 1)));
        // the client's call back refreshFee:-1 refreshes the head
        Host.deliverClientCallBacks(view);
        // 405 is 75 + 330, the two drawn balances.
        assertEquals(List.of(405, 405, 405), List.of(model.getValue("approveamount"), model.getValue("payamount"),
                model.getValue("receiveamount", 0)).stream().map(v -> ((BigDecimal) v).intValue()).collect(Collectors.toList()));

        // Bills already drawn into this bill are not offered again, leaving only AP006.
        Host.operate(view, "addapplycheck");
        List<Map<String, Object>> again = Host.lastShown(view).getFormShowParameter().getCustomParam("billlist");
        assertEquals(List.of("AP006"), again.stream().map(r -> r.get("billno")).collect(Collectors.toList()));
    }

    @Test
    void drawFailureIsReportedAndTheOtherBillIsStillDrawn() {
        apply("AP001", Map.of());
        DynamicObject withdrawn = apply("AP002", Map.of());
        FormView view = Host.openNew(FORM, "er");
        Host.operate(view, "addapplycheck");
        // AP002 is set to status D and saved after the picker was built but before confirming. Its
        // draw fails while AP001 is still drawn, and one message names the failed bill.
        withdrawn.set("billstatus", "D");
        SaveServiceHelper.save(new DynamicObject[]{withdrawn});
        Host.selectRows(Host.lastShown(view), "billentry", 0, 1);
        Host.click(Host.lastShown(view), "btnok");
        assertEquals(List.of("AP001"), column(view.getModel(), "writeoffapply", "applybillno"));
        assertEquals("选单（er_dailyapplybill）未全部成功：\n单据AP002不满足转换规则的条件。", view.getMessages().get(0)[0]);
    }

    @Test
    void reimbursementTypeChoosesTheOfferedApplyTypes() {
        // Before reimbursetype is set on the new bill, the expense, otherexpenses and untyped
        // apply bills are offered. Once it is set to travel, only the travel apply bill is
        // offered.
        apply("AP001", Map.of("reimbursetype", "expense"));
        apply("AP002", Map.of("reimbursetype", "otherexpenses"));
        apply("AP003", Map.of("reimbursetype", "travel"));
        apply("AP004", Map.of());
        FormView view = Host.openNew(FORM, "er");
        Host.operate(view, "addapplycheck");
        List<Map<String, Object>> offered = Host.lastShown(view).getFormShowParameter().getCustomParam("billlist");
        assertEquals(List.of("AP001", "AP002", "AP004"), offered.stream().map(r -> r.get("billno")).collect(Collectors.toList()));

        Host.setValue(view, "reimbursetype", "travel");
        Host.operate(view, "addapplycheck");
        offered = Host.lastShown(view).getFormShowParameter().getCustomParam("billlist");
        assertEquals(List.of("AP003"), offered.stream().map(r -> r.get("billno")).collect(Collectors.toList()));
    }

    @Test
    void projectOwnersAreOfferedTheirApplyBills() {
        // With range 4, AP001 from applier 11 is offered because 10 is among its project owners.
        // AP002, in company 300 and without project owners, is not.
        parameter(110L, "relatapplybillfilterrange", "4");
        apply("AP001", Map.of("applier", 11L, "projectower", new Long[]{10L}));
        apply("AP002", Map.of("applier", 11L, "company", 300L));
        FormView view = Host.openNew(FORM, "er");
        Host.operate(view, "addapplycheck");
        List<Map<String, Object>> offered = Host.lastShown(view).getFormShowParameter().getCustomParam("billlist");
        assertEquals(List.of("AP001"), offered.stream().map(r -> r.get("billno")).collect(Collectors.toList()));
    }

    /**
     * Builds a loan expense row whose single link row points at source table stableid and source
     * bill sbillid.
     */
    static Map<String, Object> link(long stableid, long sbillid) {
        return Map.of("expenseentryentity_lk", List.of(Map.of("expenseentryentity_lk_stableid", stableid,
                "expenseentryentity_lk_sbillid", sbillid, "expenseentryentity_lk_sid", 1L)));
    }

    @Test
    void deletingAnApplyRowRemovesTheLoanRowsDrawnFromIt() {
        // Loans 200 and 201 are linked to apply bill 100, and loan 300 to apply bill 101, through
        // the apply bill's expense entry table.
        long applyEntryTable = TableDefine.tableIdOf("er_dailyapplybill", "expenseentryentity");
        Host.seed("er_dailyloanbill", Map.of("id", 200L, "billno", "LN200", "expenseentryentity", List.of(link(applyEntryTable, 100L))));
        Host.seed("er_dailyloanbill", Map.of("id", 201L, "billno", "LN201", "expenseentryentity", List.of(link(applyEntryTable, 100L))));
        Host.seed("er_dailyloanbill", Map.of("id", 300L, "billno", "LN300", "expenseentryentity", List.of(link(applyEntryTable, 101L))));
        DynamicObject bill = Host.seed(FORM, Map.of("applier", 10L, "org", 200L, "company", 110L, "costcompany", 110L, "currency", 1L,
                "expenseentryentity", List.of(Map.of("expeapprovecurramount", new BigDecimal("300"))),
                "writeoffapply", List.of(Map.of("sourceapplybillid", "101", "applybillno", "AP101"),
                        Map.of("sourceapplybillid", "100", "applybillno", "AP100")),
                "writeoffmoney", List.of(Map.of("sourcebillid", "200", "balanceamount", 100), Map.of("sourcebillid", "300", "balanceamount", 120),
                        Map.of("sourcebillid", "201", "balanceamount", 50)),
                "accountentry", List.of(Map.of("payer", 50L, "accexchangerate", 1))));
        FormView view = Host.open(FORM, bill.getPkValue(), "er");
        // Row 1 is AP100. Deleting it is expected to drop the write-off rows of loans 200 and 201
        // and keep loan 300.
        Host.clickRow(view, "writeoffapply", 1);
        assertFalse(Host.operate(view, "deleteapplyentry").isSuccess());
        IDataModel model = view.getModel();
        assertEquals(List.of("AP101"), column(model, "writeoffapply", "applybillno"));
        assertEquals(List.of("300"), column(model, "writeoffmoney", "sourcebillid"));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) model.getValue("expeapprovecurramount", 0)));
        // the write-off, pay and receive amounts follow the loan row left
        assertEquals(List.of(120, 180, 180), List.of(model.getValue("loanoffsetamount"), model.getValue("payamount"),
                model.getValue("receiveamount", 0)).stream().map(v -> ((BigDecimal) v).intValue()).collect(Collectors.toList()));
    }

    @Test
    void chooseOrderNeedsOneExpenseRowAndWritesItsOrders() {
        // V800 and M801 for traveler 10 are expected in the picker. V802 is already in a stored
        // bill's orderentry and V803 belongs to traveler 11, so neither is listed.
        Host.seed("er_vehiclebill", Map.of("id", 800L, "ordernum", "V800", "company", 110L, "amount", new BigDecimal("50"),
                "settlementtype", "2", "traveler", 10L));
        Host.seed("er_mealbill", Map.of("id", 801L, "ordernum", "M801", "company", 110L, "amount", new BigDecimal("30"),
                "settlementtype", "1", "traveler", 10L));
        Host.seed("er_vehiclebill", Map.of("id", 802L, "ordernum", "V802", "company", 110L, "traveler", 10L));
        Host.seed("er_vehiclebill", Map.of("id", 803L, "ordernum", "V803", "company", 110L, "traveler", 11L));
        Host.seed(FORM, Map.of("orderentry", List.of(Map.of("ordernumber", "V802"))));
        FormView view = Host.openNew(FORM, "er");
        Host.addRow(view, "expenseentryentity");
        Host.addRow(view, "expenseentryentity");
        // With no row selected, and then with two rows selected, each click gives its message and
        // shows no picker.
        Host.clickToolbar(view, "advcontoolbarap3", "chooseorder");
        Host.selectRows(view, "expenseentryentity", 0, 1);
        Host.clickToolbar(view, "advcontoolbarap3", "chooseorder");
        assertEquals(List.of("请先选择一行费用明细。", "只能选择一行费用明细。"),
                view.getMessages().stream().map(m -> m[0]).collect(Collectors.toList()));
        assertTrue(view.getShownForms().isEmpty());

        Host.clickRow(view, "expenseentryentity", 1);
        Host.clickToolbar(view, "advcontoolbarap3", "chooseorder");
        FormView picker = Host.lastShown(view);
        assertEquals("er_travel_up_order", picker.getFormShowParameter().getFormId());
        // The picker receives the new bill's company and applier as custom params.
        assertEquals(110L, picker.getFormShowParameter().<Long>getCustomParam("companyId"));
        assertEquals(10L, picker.getFormShowParameter().<Long>getCustomParam("applier"));
        assertEquals(List.of("V800", "M801"), column(picker.getModel(), "entryentity", "ordernum"));
        Host.selectRows(picker, "entryentity", 0);
        Host.click(picker, "btnok");

        IDataModel model = view.getModel();
        assertEquals(List.of("V800"), column(model, "orderentry", "ordernumber"));
        // The picked order lands only on the clicked row 1. V800 was seeded with settlementtype 2.
        // It is expected to set isexistmonthly on that row, give a monthsettleamount of 50 and
        // expand the order panel.
        assertEquals("V800", model.getValue("ordernum", 1));
        assertEquals(Boolean.TRUE, model.getValue("isexistmonthly", 1));
        assertNull(model.getValue("ordernum", 0));
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) model.getValue("monthsettleamount")));
        assertEquals(Boolean.FALSE, view.getControlState("order_advconap", "collapse"));
    }

    @Test
    void applyHyperlinkOpensTheSourceBillFoundByItsId() {
        DynamicObject source = apply("AP001", Map.of());
        DynamicObject bill = Host.seed(FORM, Map.of("applier", 10L, "company", 110L, "currency", 1L,
                "writeoffapply", List.of(Map.of("sourceapplybillid", String.valueOf(source.getPkValue()), "applybillno", "AP001"))));
        FormView view = Host.open(FORM, bill.getPkValue(), "er");
        Host.clickHyperLink(view, "writeoffapply", "applybillno", 0);
        BillShowParameter shown = (BillShowParameter) Host.lastShown(view).getFormShowParameter();
        assertEquals("er_dailyapplybill", shown.getFormId());
        assertEquals(source.getPkValue(), shown.getPkId());
    }

    @Test
    void newCostCompanyDropsLoanAndPrepayRowsPerTheCompanysRanges() {
        // loandrawrange 1 and publicupbillrange 4 are set for company 110. After the cost company
        // switches to 300, only the contract row of the four source types is expected to stay.
        parameter(110L, "loandrawrange", "1");
        parameter(110L, "publicupbillrange", "4");
        DynamicObject bill = Host.seed(FORM, Map.of("applier", 10L, "org", 200L, "company", 110L, "costcompany", 110L, "currency", 1L,
                "writeoffmoney", List.of(Map.of("srcbilltype", "er_dailyloanbill"), Map.of("srcbilltype", "er_prepaybill"),
                        Map.of("srcbilltype", "er_tripreqbill"), Map.of("srcbilltype", "er_contractbill"))));
        FormView view = Host.open(FORM, bill.getPkValue(), "er");
        Host.setValue(view, "costcompany", 300L);
        assertEquals(List.of("er_contractbill"), column(view.getModel(), "writeoffmoney", "srcbilltype"));
    }
}
