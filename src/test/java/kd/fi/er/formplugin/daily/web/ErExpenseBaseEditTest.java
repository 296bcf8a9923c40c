/*
 * Drives the daily reimbursement bill through Host the way a user would (opening new, stored,
 * copied and pushed bills, setting fields, adding and deleting rows, clicking buttons and running
 * operations) and asserts the values, control states and notices the bill's plugins leave.
 * seedBase builds the shared organisation, currency, user and payee data before every test here,
 * and the sibling bill tests call it too, importing FORM, parameter, pk and notices as well. Each
 * test seeds its extra parameters or records before opening the form, since the values asserted
 * right after opening already depend on them. The user and org handed to Host.start are the pks a
 * new bill is expected to default to.
 */
package kd.fi.er.formplugin.daily.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Jobs D1-D7: the daily reimbursement bill as the platform opens it with its plugins. */
public class ErExpenseBaseEditTest {
    /**
     * Form id of the daily reimbursement bill; every test in this class opens it except the
     * public-bill copy test.
     */
    public static final String FORM = "er_dailyreimbursebill";

    /**
     * Puts the base data in place before each test; tests such as the save-without-company one
     * then switch the request user or add records on top of it.
     */
    @BeforeEach
    void start() {
        seedBase();
    }

    /** Group 100; company 110 (accounting, CNY) with depts 200 and 210; company 300 (accounting, USD) with dept 310. */
    public static void seedBase() {
        // Host.start gets 10 and 200, which the new-bill test expects as applier and org, so they
        // must match user 10 and dept 200 seeded below.
        Host.start(10L, 200L);
        // Both currencies carry amount precision 2, which is why converted amounts come back with
        // two decimals, e.g. 100 at rate 7 gives 700.00.
        Host.seed("bd_currency", Map.of("id", 1L, "number", "CNY", "name", "人民币", "sign", "¥", "amtprecision", 2, "enable", "1"));
        Host.seed("bd_currency", Map.of("id", 2L, "number", "USD", "name", "美元", "sign", "$", "amtprecision", 2, "enable", "1"));
        Host.seed("bos_org", Map.of("id", 100L, "number", "G", "name", "集团", "iscompany", true));
        // Company 110 has currency 1 as base currency and company 300 has currency 2, so moving a
        // bill's cost company from 110 to 300 switches it from CNY to USD.
        Host.seed("bos_org", Map.of("id", 110L, "number", "HN", "name", "华南公司", "parent", 100L, "iscompany", true,
                "isaccounting", true, "basecurrency", 1L));
        Host.seed("bos_org", Map.of("id", 200L, "number", "HN01", "name", "华南销售部", "parent", 110L));
        Host.seed("bos_org", Map.of("id", 210L, "number", "HN02", "name", "华南财务部", "parent", 110L));
        Host.seed("bos_org", Map.of("id", 300L, "number", "HB", "name", "华北公司", "parent", 100L, "iscompany", true,
                "isaccounting", true, "basecurrency", 2L));
        Host.seed("bos_org", Map.of("id", 310L, "number", "HB01", "name", "华北销售部", "parent", 300L));
        // Org 400 has no parent and no company flag, so a dept or user placed in it resolves to no
        // company; the no-company cases rely on this.
        Host.seed("bos_org", Map.of("id", 400L, "number", "X", "name", "筹建组"));
        // User 10's single department row is dept 200, from which a new bill gets org 200, company
        // 110 and currency 1.
        Host.seed("bos_user", Map.of("id", 10L, "number", "U10", "name", "张三", "enable", "1", "phone", "13800000010",
                "entryentity", List.of(Map.of("dpt", 200L))));
        // User 11 sits in dept 310 under company 300 with a post, which the change-applier test
        // expects to be copied into the bill.
        Host.seed("bos_user", Map.of("id", 11L, "number", "U11", "name", "李四", "enable", "1", "phone", "13900000011",
                "entryentity", List.of(Map.of("dpt", 310L, "post", "销售"))));
        // Payee 50 is user 10's enabled default payee with currency 1 and is the only payee the
        // base data offers.
        Host.seed("er_payeer", Map.of("id", 50L, "payer", 10L, "outpayer", "张三", "payeraccount", "6222000011112222",
                "payeraccountname", "张三", "isdefault", true, "enable", "1", "currency", 1L));
    }

    /**
     * Seeds one system parameter row for app em and the given org; the tests pass 110, the company
     * a new bill of user 10 opens with.
     */
    public static void parameter(long org, String name, String value) {
        Host.seed("bos_sysparameter", Map.of("appid", "em", "org", org, "name", name, "value", value));
    }

    /**
     * Reads a reference field as its primary key: a negative row reads the header field, any other
     * row reads that entry row, and an empty reference yields null, so tests compare with plain
     * longs such as 110L or use assertNull on cleared fields.
     */
    public static Object pk(IDataModel model, String field, int row) {
        DynamicObject value = (DynamicObject) (row < 0 ? model.getValue(field) : model.getValue(field, row));
        return value == null ? null : value.getPkValue();
    }

    /**
     * Row -1 sends pk down its header branch.
     */
    static Object pk(IDataModel model, String field) {
        return pk(model, field, -1);
    }

    /**
     * Picks a record on a header reference field as a user would: opens the field's F7 list,
     * selects the row with the given pk and confirms it; the view must be the form that owns the
     * field, such as the change-applier dialog.
     */
    public static void pickOnF7(FormView view, String field, Object pk) {
        Host.openF7(view, field, -1);
        // The F7 list just opened is taken as the latest form shown from the view.
        ListView list = (ListView) Host.lastShown(view);
        Host.selectListRows(list, null, pk);
        Host.confirmList(list);
    }

    /**
     * Returns the second element of each notification, the text the tests compare against, in the
     * order raised; earlier notices stay in the list, so assertions compare the whole sequence.
     */
    public static List<String> notices(FormView view) {
        return view.getNotifications().stream().map(n -> n[1]).collect(Collectors.toList());
    }

    /**
     * A fresh bill defaults from user 10: dept 200 gives org and cost dept, company 110 gives
     * company, cost company and pay company, and its base currency gives currency 1. Show type 1
     * (bill level) makes the header cost dept mandatory, and filling all these defaults must not
     * mark the model as changed.
     */
    @Test
    void newBillIsFilledFromTheUserAndParameters() {
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        assertEquals(10L, pk(model, "applier"));
        assertEquals(200L, pk(model, "org"));
        assertEquals(110L, pk(model, "company"));
        assertEquals(200L, pk(model, "costdept"));
        assertEquals(110L, pk(model, "costcompany"));
        assertEquals(1L, pk(model, "currency"));
        assertEquals(110L, pk(model, "paycompany"));
        assertEquals("华南销售部", view.getControlState("orgV", "text"));
        assertEquals("1", model.getValue("expensesassumeshowtypes"));
        assertEquals(Boolean.TRUE, view.getControlState("costdept", "mustinput"));
        assertFalse(model.getDataChanged());
        // D6: the default account row pays the applier's default payee in the bill currency
        assertEquals(1, model.getEntryRowCount("accountentry"));
        assertEquals(50L, pk(model, "payer", 0));
        assertEquals("6222000011112222", model.getValue("payeraccount", 0));
        assertEquals(1L, pk(model, "accountcurrency", 0));
    }

    /**
     * Seeds a stored draft bill (status A) for user 10 in dept 200 and company 110; the mutable
     * copy lets extra add keys or override any default, because putAll runs last.
     */
    static DynamicObject savedBill(Map<String, Object> extra) {
        Map<String, Object> values = new java.util.HashMap<>(Map.of("applier", 10L, "org", 200L, "company", 110L,
                "costdept", 200L, "costcompany", 110L, "currency", 1L, "bizdate", "2024-05-10", "billstatus", "A"));
        values.putAll(extra);
        return Host.seed(FORM, values);
    }

    /**
     * Setting the header cost dept to 210 pushes company 110 and the dept into the existing
     * expense row. Dept 400 has no company, so the change is undone back to 210 with a notice.
     * Moving the cost company to 300 switches header and row currency to 2, and the row company
     * and pay company follow.
     */
    @Test
    void billLevelCostDeptSetsCostCompanyAndRowsAndRevertsWithoutOne() {
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        Host.addRow(view, "expenseentryentity");
        Host.setValue(view, "costdept", 210L);
        assertEquals(110L, pk(model, "costcompany"));
        assertEquals(210L, pk(model, "entrycostdept", 0));
        assertEquals(110L, pk(model, "entrycostcompany", 0));
        assertEquals("华南财务部", view.getControlState("costdeptV", "text"));
        Host.openF7(view, "costcompany", -1);
        // While the cost dept is 210, company 110 is the only company the cost-company F7 offers.
        assertEquals(List.of(110L), ((ListView) Host.lastShown(view)).getListRows(null).stream().map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList()));
        Host.closeChild(Host.lastShown(view));

        Host.setValue(view, "costdept", 400L);
        assertEquals(210L, pk(model, "costdept"));
        assertEquals(List.of("未找到对应的费用承担公司，请重新选择或联系管理员设置。"), notices(view));

        // Currency 2 is company 300's base currency, hence the switch on header and row.
        Host.setValue(view, "costcompany", 300L);
        assertEquals(2L, pk(model, "currency"));
        assertEquals(2L, pk(model, "entrycurrency", 0));
        assertEquals(300L, pk(model, "entrycostcompany", 0));
        assertEquals(300L, pk(model, "paycompany"));
    }

    /**
     * With show type 2 (detail level) for company 110, the row cost dept becomes mandatory and row
     * 0's cost dept drives the header cost dept.
     */
    @Test
    void detailLevelRowZeroLeadsTheHeaderAndItemsFollowTheDept() {
        parameter(110L, "expenseassumeshowtypes", "2");
        Host.seed("er_expenseitemedit", Map.of("id", 70L, "number", "EI01", "name", "办公费", "depts", new Long[]{200L}));
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        assertEquals(Boolean.TRUE, view.getControlState("entrycostdept", "mustinput"));
        Host.addRow(view, "expenseentryentity");
        Host.addRow(view, "expenseentryentity");
        // Changing the org to 210 fills the empty row 0 cost dept, which then sets the header; row
        // 1 keeps its empty dept.
        Host.setValue(view, "org", 210L);
        assertEquals(210L, pk(model, "entrycostdept", 0));
        assertEquals(210L, pk(model, "costdept"));
        Host.setValue(view, "entrycostdept", 200L, 0);
        assertEquals(200L, pk(model, "costdept"));
        // Expense item 70 is limited to dept 200, so moving row 0 to dept 210 clears the item
        // while the row company stays 110.
        Host.setValue(view, "expenseitem", 70L, 0);
        Host.setValue(view, "entrycostdept", 210L, 0);
        assertEquals(210L, pk(model, "costdept"));
        assertEquals(110L, pk(model, "entrycostcompany", 0));
        assertNull(model.getValue("expenseitem", 0));
        assertNull(model.getValue("entrycostdept", 1));

        Host.setValue(view, "entrycostdept", 200L, 1);
        // Once row 0 is deleted, the former row 1 with dept 200 leads and sets the header cost
        // dept and cost company.
        Host.deleteRow(view, "expenseentryentity", 0);
        assertEquals(200L, pk(model, "costdept"));
        assertEquals(110L, pk(model, "costcompany"));

        // For a stored bill with rows in depts 200 and 310, the cost-company F7 of row 0 carries
        // that row's dept, 200, as the value of its second filter.
        Object saved = savedBill(Map.of("expenseentryentity", List.of(Map.of("entrycostdept", 200L), Map.of("entrycostdept", 310L)))).getPkValue();
        assertEquals(200L, Host.openF7(Host.open(FORM, saved, "er"), "entrycostcompany", 0).getListFilterParameter().getQFilters().get(1).getValue());
    }

    /**
     * Cost organisation mode 1 makes the cost center mandatory and submit fails while none is set.
     * Setting cost dept 210 finds cost center 60, the enabled leaf center of dept 210 under
     * company 110, for header and row; submit then succeeds and the status becomes B.
     */
    @Test
    void costCentersFollowTheDeptAndSubmitNeedsOne() {
        parameter(110L, "costorgusemode", "1");
        Host.seed("bd_costcenter", Map.of("id", 60L, "number", "CC01", "name", "财务成本中心", "dept", 210L,
                "accountorg", 110L, "isleaf", true, "enable", "1"));
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        Host.addRow(view, "expenseentryentity");
        assertEquals(Boolean.TRUE, view.getControlState("std_costcenter", "mustinput"));
        assertFalse(Host.operate(view, "submit").isSuccess());
        assertEquals(List.of("请填写  “成本中心”。"), notices(view));

        Host.setValue(view, "costdept", 210L);
        assertEquals(60L, pk(model, "std_costcenter"));
        assertEquals(60L, pk(model, "std_entrycostcenter", 0));
        assertEquals(210L, pk(model, "entrycostdept", 0));
        assertTrue(Host.operate(view, "submit").isSuccess());
        assertEquals("B", model.getValue("billstatus"));
    }

    /**
     * Under mode 1 a bill whose cost company was cleared by hand is refused on submit with the
     * fill-in notice.
     */
    @Test
    void submitWithoutCostCompanyAtBillLevelIsCancelled() {
        parameter(110L, "costorgusemode", "1");
        FormView view = Host.openNew(FORM, "er");
        Host.setValue(view, "costcompany", null);
        assertNull(view.getModel().getValue("costcompany"));
        assertFalse(Host.operate(view, "submit").isSuccess());
        assertEquals(List.of("请填写费用承担公司。"), notices(view));
    }

    /**
     * At detail level submit looks for the first row without a cost dept: row 0 has 210, so index
     * 1 is reported, as row 2 in the message.
     */
    @Test
    void detailLevelSubmitNamesTheFirstRowWithoutDept() {
        parameter(110L, "expenseassumeshowtypes", "2");
        FormView view = Host.openNew(FORM, "er");
        Host.addRow(view, "expenseentryentity");
        Host.addRow(view, "expenseentryentity");
        Host.setValue(view, "entrycostdept", 210L, 0);
        assertFalse(Host.operate(view, "submit").isSuccess());
        assertEquals(List.of("请填写“费用明细”第2行“费用承担部门”字段。"), notices(view));
    }

    /**
     * User 12's only dept is 400, which has no company, so the bill gets neither company nor
     * currency; save is refused and both tips appear, the currency one first.
     */
    @Test
    void saveWithoutCompanyOrCurrencyIsCancelledWithBothTips() {
        Host.seed("bos_user", Map.of("id", 12L, "number", "U12", "name", "王五", "entryentity", List.of(Map.of("dpt", 400L))));
        // From here on the bill is opened for user 12.
        kd.bos.context.RequestContext.get().setUserId("12");
        FormView view = Host.openNew(FORM, "er");
        assertFalse(Host.operate(view, "save").isSuccess());
        assertEquals(List.of("请联系管理员设置本位币。", "申请人公司不能为空。"), notices(view));
    }

    /**
     * Save writes the attachment count, here 2 for the two attachments seeded on the bill's pk,
     * and the unpaid loan total of user 10; only the loan in status E counts, so 300 is written
     * rather than 300 + 900 = 1200.
     */
    @Test
    void saveWritesAttachmentCountAndUnpaidLoans() {
        DynamicObject bill = savedBill(Map.of());
        Host.seed("bos_attachment", Map.of("billtype", FORM, "interid", bill.getPkValue()));
        Host.seed("bos_attachment", Map.of("billtype", FORM, "interid", bill.getPkValue()));
        Host.seed("er_dailyloanbill", Map.of("applier", 10L, "billstatus", "E", "balanceamount", new BigDecimal("300")));
        Host.seed("er_dailyloanbill", Map.of("applier", 10L, "billstatus", "A", "balanceamount", new BigDecimal("900")));
        FormView view = Host.open(FORM, bill.getPkValue(), "er");
        assertTrue(Host.operate(view, "save").isSuccess());
        assertEquals(2, view.getModel().getValue("attachmentcount"));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) view.getModel().getValue("unrepaymentamount")));
    }

    /**
     * A copy is a new bill with pk 0 that drops the write-off rows, keeps the expense row and
     * takes today as business date instead of the source's date.
     */
    @Test
    void copyDropsWriteOffRowsAndDatesToday() {
        DynamicObject bill = savedBill(Map.of("writeoffapply", List.of(Map.of("applybillno", "AP001")),
                "expenseentryentity", List.of(Map.of("expenseamount", new BigDecimal("80")))));
        FormView view = Host.copy(FORM, bill.getPkValue(), "er");
        IDataModel model = view.getModel();
        assertEquals(0L, model.getDataEntity().getPkValue());
        assertEquals(0, model.getEntryRowCount("writeoffapply"));
        assertEquals(1, model.getEntryRowCount("expenseentryentity"));
        assertEquals(java.time.LocalDate.now().toString(), new java.text.SimpleDateFormat("yyyy-MM-dd").format(model.getValue("bizdate")));
    }

    /**
     * Copying a public bill whose supplier payer is disabled clears the payer and its account rows
     * and raises one notice naming the supplier.
     */
    @Test
    void copiedPublicBillDropsADisabledSupplier() {
        DynamicObject supplier = Host.seed("bd_supplier", Map.of("id", 70L, "number", "S70", "name", "样例商贸", "enable", "0"));
        DynamicObject bill = Host.seed("er_publicreimbursebill", Map.of("applier", 10L, "org", 200L, "company", 110L, "costdept", 200L,
                "costcompany", 110L, "currency", 1L, "billpayertype", "bd_supplier", "billpayerid", supplier,
                "accountentry", List.of(Map.of("payername", "样例商贸"))));
        FormView view = Host.copy("er_publicreimbursebill", bill.getPkValue(), "er");
        assertNull(view.getModel().getValue("billpayerid"));
        assertEquals(0, view.getModel().getEntryRowCount("accountentry"));
        assertEquals(List.of("当前往来单位样例商贸不存在或已禁用。"), notices(view));
    }

    /**
     * Of the pushed write-off rows, AP001 stays (balance 100, applier 10), AP002 goes because its
     * balance is zero, AP004 goes because it belongs to user 11 while the bill's applier is 10,
     * and AP003, which comes from a trip request bill, stays; the pay company is filled with 110
     * as well.
     */
    @Test
    void pushedBillKeepsOnlyOpenApplyRowsOfTheFilterRange() {
        // no parameter row: the range is its default, "0"
        Host.seed("er_dailyapplybill", Map.of("billno", "AP001", "billstatus", "E", "applier", 10L, "org", 200L, "company", 110L,
                "expenseentryentity", List.of(Map.of("orgiexpebalanceamount", new BigDecimal("100")))));
        Host.seed("er_dailyapplybill", Map.of("billno", "AP002", "billstatus", "E", "applier", 10L, "org", 200L, "company", 110L,
                "expenseentryentity", List.of(Map.of("orgiexpebalanceamount", BigDecimal.ZERO))));
        Host.seed("er_dailyapplybill", Map.of("billno", "AP004", "billstatus", "E", "applier", 11L, "org", 200L, "company", 110L,
                "expenseentryentity", List.of(Map.of("orgiexpebalanceamount", new BigDecimal("100")))));
        FormView view = Host.openPushed(FORM, Map.of("applier", 10L, "org", 200L, "company", 110L, "costdept", 200L,
                "costcompany", 110L, "currency", 1L, "writeoffapply", List.of(Map.of("applybillno", "AP001"),
                        Map.of("applybillno", "AP002"), Map.of("applybillno", "AP003", "sourceapplybilltype", "er_tripreqbill"),
                        Map.of("applybillno", "AP004", "sourceapplybilltype", "er_dailyapplybill"))), "er");
        List<Object> kept = view.getModel().getEntryEntity("writeoffapply").stream().map(r -> r.get("applybillno"))
                .collect(Collectors.toList());
        assertEquals(List.of("AP001", "AP003"), kept);
        assertEquals(110L, pk(view.getModel(), "paycompany"));
    }

    /**
     * The change-applier button opens a modal dialog told to show the applier properties, and OK
     * with no pick keeps user 10. Picking user 11 moves company, cost dept, cost company and
     * currency to its dept 310, company 300 and currency 2 and copies its phone and post. The
     * credit button then opens the credit form for the new applier, whose id is passed as the
     * string "11".
     */
    @Test
    void changeApplierReplacesTheApplierInfoAndCreditFormOpens() {
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        Host.click(view, "changeapplier");
        FormView dialog = Host.lastShown(view);
        assertEquals("er_changeapplier", dialog.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, dialog.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("applierprops", dialog.getFormShowParameter().getCustomParam("showProps"));
        Host.click(dialog, "btnok"); // OK with nobody picked changes nothing
        assertEquals(10L, pk(model, "applier"));
        Host.click(view, "changeapplier");
        pickOnF7(Host.lastShown(view), "applier", 11L);
        Host.click(Host.lastShown(view), "btnok");
        assertEquals(11L, pk(model, "applier"));
        assertEquals("李四", view.getControlState("applierV", "text"));
        assertEquals(300L, pk(model, "company"));
        assertEquals(310L, pk(model, "costdept"));
        assertEquals(300L, pk(model, "costcompany"));
        assertEquals(2L, pk(model, "currency"));
        assertEquals("13900000011", model.getValue("tel"));
        assertEquals("销售", model.getValue("applierposition"));

        Host.click(view, "creditlevel");
        FormView credit = Host.lastShown(view);
        assertEquals("er_creditfiles", credit.getFormShowParameter().getFormId());
        assertEquals("11", credit.getFormShowParameter().getCustomParam("applierid"));
    }
}
