/*
 * Opens the contract bill form with its plugin and checks new-bill defaults, derived amounts, date
 * and org rules, save checks, freeze, the guards on integration bills and pushes, signing, bills
 * built by pushes, row deletion, and the party and link controls. seed logs user 10 into company
 * 100 and stores the currencies, an exchange rate, two suppliers and a system parameter; contract
 * stores ledgers on top of that. Each test opens a new, stored or pushed bill and then drives it
 * with setValue, addRow, deleteRow, operate and clicks. Results are read from the model, from
 * lastNotice or from the forms shown, and amounts are compared by value with assertAmount.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Jobs C1-C4: the contract bill as the platform opens it with its plugin. */
public class ContractBillEditTest {
    static final String FORM = "er_contractbill";
    /**
     * Template of the on-way refusal; %s takes the name of the refused operation.
     */
    static final String ONWAY = "存在未完成的下游单据，请先完成流程后再进行操作“%s”。";

    @BeforeEach
    void start() {
        seed();
    }

    /** User 10 logged in at company 100 (CNY); supplier 500 (master 500) and 600 (master 600); write-off type "2". */
    static void seed() {
        Host.start(10L, 100L);
        Host.seed("bd_currency", Map.of("id", 1L, "number", "CNY", "amtprecision", 2));
        Host.seed("bd_currency", Map.of("id", 2L, "number", "USD", "amtprecision", 2));
        // The rate from currency 2 to 1 is 7, which changerate takes once the bill switches to
        // currency 2.
        Host.seed("bd_exrate", Map.of("cur", 2L, "orgcur", 1L, "excval", new BigDecimal("7")));
        Host.seed("bos_org", Map.of("id", 100L, "name", "华东公司", "iscompany", true, "basecurrency", 1L));
        Host.seed("bd_supplier", Map.of("id", 500L, "masterid", 500L, "name", "甲供应商", "phone", "0571-8888"));
        Host.seed("bd_supplier", Map.of("id", 600L, "masterid", 600L, "name", "乙供应商"));
        // Parameter er010 of company 100 has value 2, which a new contract takes as its
        // writeofftype.
        Host.seed("bos_sysparameter", Map.of("appid", "em", "org", 100L, "name", "er010", "value", "2"));
    }

    /** A stored contract: an audited ledger of company 100 in CNY signed with supplier 500, with the given values on top. */
    static Object contract(String billno, Map<String, Object> values) {
        // Defaults to status E, the applybill type, company and cost company 100, currency and
        // contract currency 1, and supplier 500 as party B; copying into a HashMap lets putAll
        // replace any default that values also names.
        Map<String, Object> v = new HashMap<>(Map.of("billno", billno, "billstatus", "E", "detailtype", "biztype_applybill",
                "company", 100L, "costcompany", 100L, "currency", 1L, "contractcurrency", 1L, "partbtype", "bd_supplier",
                "partb", Store.load("bd_supplier", 500L)));
        v.putAll(values);
        return Host.seed(FORM, v).getPkValue();
    }

    static String lastNotice(FormView view) {
        List<String[]> n = view.getNotifications();
        return n.isEmpty() ? null : n.get(n.size() - 1)[1];
    }

    static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 1000 equals 1000.00; the message shows both values.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void newContractTakesBaseCurrencyPartiesAndWriteOffType() {
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        // A new bill takes company 100's base currency 1 for both currencies, so the rate is 1.
        assertEquals(1L, ((DynamicObject) model.getValue("currency")).getPkValue());
        assertEquals(1L, ((DynamicObject) model.getValue("contractcurrency")).getPkValue());
        assertAmount("1", model.getValue("changerate"));
        assertEquals("2", model.getValue("writeofftype"));
        // Two party rows are made: row 0 is company 100 and row 1 is typed as supplier.
        assertEquals(2, model.getEntryRowCount("contractpartyentry"));
        assertEquals(100L, ((DynamicObject) model.getValue("contractparty", 0)).getPkValue());
        assertEquals("bd_supplier", model.getValue("partytype", 1));
        assertEquals(Boolean.TRUE, view.getControlState("advconapproject", "collapse"));
    }

    @Test
    void pushedChangeBillTakesTheChangeTypeOfTheClickedButtonAndTheProjectUnit() {
        Object ledger = contract("CT001", Map.of());
        ListView list = Host.openList(null, "er_contractbill_list", "er");
        Host.selectListRows(list, null, ledger);
        // The toolbar button chosen before the push sets the change type of the pushed bill; each
        // push reuses the same changeBill values.
        Host.clickToolbar(list, "toolbarap", "bar_changea");
        FormView change = Host.openPushed(list, FORM, changeBill(ledger), "er");
        IDataModel model = change.getModel();
        assertEquals("A", model.getValue("changetype"));
        assertEquals(1, model.getEntryRowCount("expenseentryentity"));
        // Under change type A the ledger row (itemfrom 1) is kept with its amount reset to 0 and
        // the hand-added row is dropped.
        assertAmount("0", model.getValue("expenseamount", 0));
        assertEquals(500L, ((DynamicObject) model.getValue("contractparty", 1)).getPkValue());
        assertEquals(500L, ((DynamicObject) model.getValue("partb")).getPkValue());
        // Project unit supplier 500 becomes party row 1 and party B, and its 300 write-off becomes
        // orinonpayamount.
        assertAmount("300", model.getValue("orinonpayamount"));
        assertEquals(Boolean.FALSE, change.getControlState("advconapproject", "collapse"));

        // the tax-rate change keeps the amounts; as written, only "C" keeps the hand-added rows
        Host.clickToolbar(list, "toolbarap", "bar_changeb");
        model = Host.openPushed(list, FORM, changeBill(ledger), "er").getModel();
        assertEquals("B", model.getValue("changetype"));
        // Change type B keeps the ledger row's 800.
        assertAmount("800", model.getValue("expenseamount", 0));
        Host.clickToolbar(list, "toolbarap", "bar_changec");
        model = Host.openPushed(list, FORM, changeBill(ledger), "er").getModel();
        assertEquals("C", model.getValue("changetype"));
        assertEquals(2, model.getEntryRowCount("expenseentryentity"));
    }

    /**
     * One ledger row of 800 linked back through wbsrcbillid, one hand-added row of 200, a 300
     * write-off against supplier 500, and two party rows.
     */
    private static Map<String, Object> changeBill(Object ledger) {
        return Map.of("billno", "CT001-1", "detailtype", "biztype_changebill", "company", 100L, "currency", 1L,
                "expenseentryentity", List.of(
                        Map.of("itemfrom", "1", "expenseamount", new BigDecimal("800"), "wbsrcbillid", ledger),
                        Map.of("itemfrom", "0", "expenseamount", new BigDecimal("200"))),
                "projectentryentity", List.of(Map.of("projectwtype", "bd_supplier", "projectwunit", Store.load("bd_supplier", 500L),
                        "oriprojectwriteoffamount", new BigDecimal("300"), "projectwriteoffamount", new BigDecimal("300"))),
                "contractpartyentry", List.of(Map.of("signcontract", "0", "partytype", "bos_org"),
                        Map.of("signcontract", "1", "partytype", "bd_supplier")));
    }

    @Test
    void amountsFollowRowsWriteOffsPayByRateAndCurrency() {
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        int row = Host.addRow(view, "expenseentryentity");
        Host.setValue(view, "expenseamount", new BigDecimal("1000"), row);
        Host.setValue(view, "currexpenseamount", new BigDecimal("1000"), row);
        // With one row of 1000 at rate 1, the unpaid, balance and row unpaid amounts all become
        // 1000.
        assertAmount("1000", model.getValue("orinotpayamount"));
        assertAmount("1000", model.getValue("notpayamount"));
        assertAmount("1000", model.getValue("oribalanceamount"));
        assertAmount("1000", model.getValue("oriexpnotpayamount", row));

        int project = Host.addRow(view, "projectentryentity");
        Host.setValue(view, "oriprojectwriteoffamount", new BigDecimal("300"), project);
        assertAmount("300", model.getValue("projectwriteoffamount", project));
        // Available is unpaid minus write-off: 1000 - 300 = 700.
        assertAmount("700", model.getValue("oriavailableamount"));
        assertAmount("700", model.getValue("availableamount"));

        Host.setValue(view, "paybyrata", true);
        Host.setValue(view, "prorataamount", new BigDecimal("1000"));
        Host.setValue(view, "paypercent", new BigDecimal("30"), row);
        // Paying by rate sets the row amount to prorata times percent: 1000 × 30% = 300, which
        // leaves 300 - 300 = 0 available.
        assertAmount("300", model.getValue("expenseamount", row));
        assertAmount("0", model.getValue("oriavailableamount"));
        Host.setValue(view, "prorataamount", new BigDecimal("2000"));
        // Changing the prorata base recomputes the row: 2000 × 30% = 600.
        assertAmount("600", model.getValue("expenseamount", row));
        Host.setValue(view, "paybyrata", false);
        // Turning pay-by-rate off resets the percent and prorata amounts to 0.
        assertAmount("0", model.getValue("paypercent", row));
        assertAmount("0", model.getValue("prorataamount"));

        Host.setValue(view, "currency", 2L);
        assertAmount("7", model.getValue("changerate"));
        Host.setValue(view, "orinotpayamount", new BigDecimal("100"));
        // At rate 7 an unpaid amount of 100 gives a local 700, and available becomes 100 - 300 =
        // -200.
        assertAmount("700", model.getValue("notpayamount"));
        assertAmount("-200", model.getValue("oriavailableamount"));
    }

    @Test
    void datesAndOrgScopeRules() {
        Host.seed("bos_org", Map.of("id", 300L, "name", "华南公司", "iscompany", true));
        Host.seed("bd_supplier", Map.of("id", 700L, "masterid", 700L, "name", "华南供应商", "useorg", 300L));
        Host.seed("er_expenseitemedit", Map.of("id", 40L, "name", "华南专用费用", "useorg", 300L));
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        Host.setValue(view, "enddate", "2026-03-01");
        Host.setValue(view, "startdate", "2026-04-01");
        // A start date after the end date clears the end date and becomes its minimum date.
        assertEquals(model.getValue("startdate"), view.getControlState("enddate", "mindate"));
        assertNull(model.getValue("enddate"));
        Host.setValue(view, "signdate", "2026-04-02");
        // The sign date is copied into bizdate.
        assertEquals(model.getValue("signdate"), model.getValue("bizdate"));
        Host.setValue(view, "changedate", "2026-04-01");
        // A change date earlier than the sign date raises a notice.
        assertEquals("变更日期不能早于签订日期。", lastNotice(view));
        Host.setValue(view, "changedate", null);
        assertNull(model.getValue("changedate"));

        int row = Host.addRow(view, "expenseentryentity");
        Host.setValue(view, "expenseitem", 40L, row);
        Host.setValue(view, "entrycostcompany", 100L, row);
        // Once the row's cost company is 100, expense item 40, usable only by org 300, is null.
        assertNull(model.getValue("expenseitem", row));
        Host.setValue(view, "contractparty", 700L, 1);
        Host.setValue(view, "costcompany", 100L);
        // Setting cost company 100 clears supplier 700 of org 300 from party row 1, and the F7
        // lists only suppliers 500 and 600.
        Host.openF7(view, "contractparty", 1);
        assertEquals(List.of(500L, 600L), ((ListView) Host.lastShown(view)).getListRows(null).stream()
                .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList()));
        assertNull(model.getValue("contractparty", 1));
        assertEquals(100L, ((DynamicObject) model.getValue("contractparty", 0)).getPkValue());
    }

    @Test
    void aFrameworkContractCannotPayByRateAndSaveChecksThePercentages() {
        FormView view = Host.openNew(FORM, "er");
        Host.setValue(view, "paybyrata", true);
        int row = Host.addRow(view, "expenseentryentity");
        Host.setValue(view, "paypercent", new BigDecimal("60"), row);
        // Save requires the pay percentages of a pay-by-rate contract to total 100; 60 fails, 100
        // saves.
        assertFalse(Host.operate(view, "save").isSuccess());
        assertEquals("按比例支付的合同，付款比例合计须为100%，当前为60%。", lastNotice(view));
        Host.setValue(view, "paypercent", new BigDecimal("100"), row);
        assertTrue(Host.operate(view, "save").isSuccess());

        Host.setValue(view, "frameworkcontract", true);
        // A framework contract forces paybyrata off and disables it.
        assertEquals(Boolean.FALSE, view.getModel().getValue("paybyrata"));
        assertEquals(Boolean.FALSE, view.getControlState("paybyrata", "enable"));
    }

    @Test
    void freezeAndUnfreezeASavedContract() {
        Object pk = contract("CT001", Map.of());
        FormView view = Host.open(FORM, pk, "er");
        assertTrue(Host.operate(view, "frozen").isSuccess());
        assertEquals("冻结成功。", lastNotice(view));
        // Freezing stores status G; submit is refused while frozen, and unfreezing restores E.
        assertEquals("G", Store.load(FORM, pk).getString("billstatus"));

        assertFalse(Host.operate(view, "submit").isSuccess());
        assertEquals("单据处于冻结状态，无法执行该操作。", lastNotice(view));
        assertEquals("G", Store.load(FORM, pk).getString("billstatus"));

        assertTrue(Host.operate(view, "unfrozen").isSuccess());
        assertEquals("解冻成功。", lastNotice(view));
        assertEquals("E", Store.load(FORM, pk).getString("billstatus"));
    }

    @Test
    void integrationBillsRefuseSubmitSignAndFreeze() {
        // sbilltype 1 marks an integration bill: submit, sign and freeze are each refused with its
        // billno, and the status stays E.
        FormView view = Host.open(FORM, contract("CT009", Map.of("sbilltype", "1")), "er");
        for (String op : new String[]{"submit", "docontractsign", "frozen"}) {
            assertFalse(Host.operate(view, op).isSuccess());
            assertEquals("单据编号：CT009为集成单据，无法进行此操作，请重新选择。", lastNotice(view));
        }
        assertEquals("E", Store.load(FORM, view.getModel().getDataEntity().getPkValue()).getString("billstatus"));
    }

    @Test
    void pushesAreRefusedForTheWrongContractOrWithOnWayBills() {
        Object pk = contract("CT001", Map.of());
        FormView view = Host.open(FORM, pk, "er");
        assertFalse(Host.operate(view, "assetreimburseframework").isSuccess());
        assertEquals("合同“CT001”不是框架合同，不能按框架合同生成资产报账单。", lastNotice(view));

        // A prepay bill in status C that points at the contract counts as on-way and blocks both
        // reimbursing and the change push, which then shows no form.
        Object prepay = Host.seed("er_prepaybill", Map.of("billno", "YF001", "billstatus", "C",
                "contractentry", List.of(Map.of("contractsid", pk)))).getPkValue();
        assertFalse(Host.operate(view, "publicreimburse").isSuccess());
        assertEquals(String.format(ONWAY, "对公报销"), lastNotice(view));
        assertFalse(Host.operate(view, "pushcontractchange").isSuccess());
        assertTrue(view.getShownForms().isEmpty());
        Store.delete("er_prepaybill", prepay);
        // Once the prepay bill is deleted, the change push opens a changebill.
        assertTrue(Host.operate(view, "pushcontractchange").isSuccess());
        assertEquals("biztype_changebill", Host.lastShown(view).getModel().getValue("detailtype"));

        // An in-progress repayment bill linked back to the contract blocks the push to prepay.
        Host.seed("er_repaymentbill", Map.of("billstatus", "B", "repaymententry", List.of(Map.of("repaymententry_lk", List.of(
                Map.of("repaymententry_lk_stableid", TableDefine.tableIdOf(FORM, FORM), "repaymententry_lk_sbillid", pk))))));
        assertFalse(Host.operate(view, "pushtoprepay").isSuccess());
        assertEquals("单据“CT001”已存在在途下游还款单，不允许同时关联预付/借款/报销。", lastNotice(view));

        // A stop bill in status B sourced from the contract blocks another stop push.
        Host.seed(FORM, Map.of("billno", "CT001-Z", "billstatus", "B", "detailtype", "biztype_stopbill", "srcsourceid", pk));
        assertFalse(Host.operate(view, "pushtocontractstop").isSuccess());
        assertEquals(String.format(ONWAY, "合同终止"), lastNotice(view));
    }

    @Test
    void costEstimatesOnlyFromFrameworkContractsWithinTheirEndDate() {
        FormView view = Host.open(FORM, contract("CT001", Map.of()), "er");
        assertFalse(Host.operate(view, "pushcostestimatebill").isSuccess());
        assertEquals("仅框架合同可下推费用暂估单。", lastNotice(view));

        // A framework contract whose end date has passed is refused until contractDeadlineControl
        // is set.
        view = Host.open(FORM, contract("CT002", Map.of("frameworkcontract", true, "enddate", "2020-01-31")), "er");
        assertFalse(Host.operate(view, "pushcostestimatebill").isSuccess());
        assertEquals("单据“CT002”已超过合同截止日期，无法下推。", lastNotice(view));
        Host.seed("er_stdconfig", Map.of("key", "contractDeadlineControl", "value", "true"));
        assertTrue(Host.operate(view, "pushcostestimatebill").isSuccess());
    }

    @Test
    void signOpensTheSignFormAndItsAttachmentsAreKept() {
        Object pk = contract("CT001", Map.of());
        FormView view = Host.open(FORM, pk, "er");
        // The operation returns failure but opens the sign form, passing the contract id.
        assertFalse(Host.operate(view, "docontractsign").isSuccess());
        FormView sign = Host.lastShown(view);
        assertEquals("er_contractsign", sign.getFormShowParameter().getFormId());
        assertEquals(pk, sign.getFormShowParameter().getCustomParam("contractId"));
        assertEquals("确认签约信息", sign.getFormShowParameter().getCaption());
        Host.setValue(sign, "signdate", new Date());
        Host.setValue(sign, "signaddress", "深圳");
        Host.upload(sign, "attachmentpanel", "合同.pdf", "/att/1");
        Host.click(sign, "btnok");
        // Confirming stores the uploaded file as an attachment of the contract under this form's
        // billtype.
        DynamicObject attachment = QueryServiceHelper.queryOne("bos_attachment", "name,url,billtype",
                new QFilter[]{new QFilter("interid", "=", pk)});
        assertEquals("合同.pdf", attachment.getString("name"));
        assertEquals("/att/1", attachment.getString("url"));
        assertEquals(FORM, attachment.getString("billtype"));

        assertFalse(Host.operate(view, "updateconsign").isSuccess());
        assertEquals("单据类型为“合同台账”，合同状态为“执行中”时才能执行此操作。", lastNotice(view));
        Host.seed(FORM, Map.of("billno", "CT001-1", "billstatus", "B", "detailtype", "biztype_changebill",
                "expenseentryentity", List.of(Map.of("wbsrcbillid", pk))));
        int shown = view.getShownForms().size();
        assertFalse(Host.operate(view, "docontractsign").isSuccess());
        assertEquals("存在未完成的下游变更单据，请先完成流程后再进行操作。", lastNotice(view));
        assertEquals(shown, view.getShownForms().size());
    }

    @Test
    void assetReimbursementAndPrepayArePushedAndShown() {
        Object pk = contract("CT001", Map.of("expenseentryentity", List.of(
                Map.of("expenseamount", new BigDecimal("800"), "oriexpnotpayamount", new BigDecimal("500")))));
        FormView view = Host.open(FORM, pk, "er");
        assertTrue(Host.operate(view, "assetreimburse").isSuccess());
        FormView reimburse = Host.lastShown(view);
        assertEquals("er_publicreimbursebill", reimburse.getFormShowParameter().getFormId());
        IDataModel model = reimburse.getModel();
        // The payer comes from party B, supplier 500, and the row links back to the contract.
        assertEquals(500L, ((DynamicObject) model.getValue("billpayerid")).getPkValue());
        assertEquals(pk, model.getValue("contractsid", 0));
        assertEquals("biztype_asset", model.getValue("detailtype"));

        assertTrue(Host.operate(view, "pushtoprepay").isSuccess());
        assertEquals("er_prepaybill", Host.lastShown(view).getFormShowParameter().getFormId());
        model = Host.lastShown(view).getModel();
        assertEquals(500L, ((DynamicObject) model.getValue("billpayerid")).getPkValue());
        assertEquals(1L, ((DynamicObject) model.getValue("currency")).getPkValue());
        assertAmount("500", model.getValue("expenseamount", 0));
        assertEquals(pk, model.getValue("wbsrcbillid", 0));
    }

    @Test
    void rowsOfAChangeBillFromTheLedgerAreKeptAndDeletingRowsRefreshesAmounts() {
        FormView change = Host.openPushed(FORM, Map.of("detailtype", "biztype_changebill", "company", 100L, "currency", 1L,
                "expenseentryentity", List.of(Map.of("itemfrom", "1", "expenseamount", new BigDecimal("800"))),
                "contractpartyentry", List.of(Map.of("signcontract", "1", "partytype", "bd_supplier", "partentryfrom", "botp"))), "er");
        // Deleting the ledger-sourced row of a pushed change bill is refused, and its botp party
        // row also stays, leaving one row in each entry.
        Host.deleteRow(change, "expenseentryentity", 0);
        assertEquals("关联生成的分录行不允许删除。", lastNotice(change));
        Host.deleteRow(change, "contractpartyentry", 0);
        assertEquals(1, change.getModel().getEntryRowCount("contractpartyentry"));
        assertEquals(1, change.getModel().getEntryRowCount("expenseentryentity"));
        Object saved = Host.seed(FORM, Map.of("detailtype", "biztype_changebill", "company", 100L, "currency", 1L, "billstatus", "A",
                "expenseentryentity", List.of(Map.of("itemfrom", "0"), Map.of("itemfrom", "1")))).getPkValue();
        IDataModel savedModel = Host.open(FORM, saved, "er").getModel();
        // Deleting both rows of the saved change bill through the model leaves both rows in place.
        savedModel.deleteEntryRows("expenseentryentity", new int[]{0, 1});
        assertEquals(2, savedModel.getEntryRowCount("expenseentryentity"));

        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        Host.setValue(view, "contractparty", 500L, 1);
        // Setting supplier 500 on party row 1 fills tel from its phone and sets party B.
        assertEquals("0571-8888", model.getValue("tel", 1));
        assertEquals(500L, ((DynamicObject) model.getValue("partb")).getPkValue());
        for (String amount : new String[]{"600", "400"}) {
            int row = Host.addRow(view, "expenseentryentity");
            Host.setValue(view, "expenseamount", new BigDecimal(amount), row);
            Host.setValue(view, "currexpenseamount", new BigDecimal(amount), row);
        }
        int project = Host.addRow(view, "projectentryentity");
        Host.setValue(view, "projectwtype", "bd_supplier", project);
        Host.setValue(view, "projectwunit", 500L, project);
        Host.deleteRow(view, "expenseentryentity", 0);
        // Rows of 600 and 400, with the 600 row deleted, leave unpaid totals of 400.
        assertAmount("400", model.getValue("orinotpayamount"));
        assertAmount("400", model.getValue("notpayamount"));
        Host.deleteRow(view, "contractpartyentry", 1);
        // Deleting party row 1 (supplier 500) also removes the project row written off against
        // that supplier.
        assertEquals(0, model.getEntryRowCount("projectentryentity"));
    }

    @Test
    void partyButtonsLinksAndConnectedContracts() {
        FormView view = Host.open(FORM, contract("CT001", Map.of(
                "expenseentryentity", List.of(Map.of("wbsrcbilltype", "er_contractbill", "wbsrcbillid", 7L, "wbsrcbillno", "CT000")),
                "projectentryentity", List.of(Map.of("projectbillid", 8L, "projectbillno", "XM001")),
                "contractrelation", List.of(Map.of("contractsid", 7L, "contractsbillno", "CT000"), Map.of("contractsid", 9L, "contractsbillno", "CT009")))), "er");
        Host.operate(view, "newentrypartyb");
        IDataModel model = view.getModel();
        int last = model.getEntryRowCount("contractpartyentry") - 1;
        // newentrypartyb appends a party row that signs the contract as a supplier.
        assertEquals("1", model.getValue("signcontract", last));
        assertEquals("bd_supplier", model.getValue("partytype", last));

        Host.clickHyperLink(view, "projectentryentity", "projectbillno", 0);
        // The project bill link opens er_applyprojectbill, and the source link opens stored bill
        // 7.
        assertEquals("er_applyprojectbill", Host.lastShown(view).getFormShowParameter().getFormId());
        Host.clickHyperLink(view, "expenseentryentity", "wbsrcbillno", 0);
        assertEquals(7L, ((kd.bos.bill.BillShowParameter) Host.lastShown(view).getFormShowParameter()).getPkId());

        Host.click(view, "contractsconn");
        // Clicking the field joins the billnos of the relation rows with commas, and clearing it
        // to an empty value removes every relation row.
        assertEquals("CT000,CT009", model.getValue("contractsconn"));
        Host.setValue(view, "contractsconn", "");
        assertEquals(0, model.getEntryRowCount("contractrelation"));
    }
}
