/*
 * Exercises the contract list er_contractbill_list and its list plugin through the host harness.
 * Each test seeds contracts with ContractBillEditTest's contract helper, which returns a primary
 * key. It then selects rows, clicks toolbar buttons or runs list operations, and checks the last
 * notification, the stored bill status or the form the list shows. start seeds data before it
 * opens a fresh list, so every test begins from the same seeded state. The change helper tells
 * which change button the plugin accepted by reading back a page-cache key it blanks first.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import static kd.fi.er.formplugin.publicbiz.bill.contract.ContractBillEditTest.FORM;
import static kd.fi.er.formplugin.publicbiz.bill.contract.ContractBillEditTest.ONWAY;
import static kd.fi.er.formplugin.publicbiz.bill.contract.ContractBillEditTest.contract;
import static kd.fi.er.formplugin.publicbiz.bill.contract.ContractBillEditTest.lastNotice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import isc.IscHubServer;

/** Job C5: the contract list with its list plugin. */
public class ContractBillListTest {
    /**
     * Reopened before every test and shared by the change helper and all assertions.
     */
    private ListView list;

    @BeforeEach
    void start() {
        // Runs before the list is opened, so the list starts over ContractBillEditTest's seeded
        // data each time.
        ContractBillEditTest.seed();
        list = Host.openList(null, "er_contractbill_list", "er");
    }

    /**
     * Selects the given rows, blanks the "changeoOpType" cache key, clicks the button and returns
     * the key. An empty string means the plugin refused and left a notice; the button's own key
     * means it accepted. For example, two rows on bar_changea return "" and one row returns
     * "bar_changea".
     */
    private String change(String button, Object... pks) {
        Host.selectListRows(list, null, pks);
        // Without this blanking, a key left by an earlier accepted click would pass for acceptance
        // of this one.
        list.getPageCache().put("changeoOpType", "");
        Host.clickToolbar(list, "toolbarap", button);
        return list.getPageCache().get("changeoOpType");
    }

    @Test
    void changeButtonsAreGatedPerSelectionAndDownstreamBills() {
        Object ledger = contract("CT001", Map.of());
        Object other = contract("CT002", Map.of());
        // A two-row selection is refused with the single-row notice, while one plain ledger is
        // accepted.
        assertEquals("", change("bar_changea", ledger, other));
        assertEquals("请选择一行数据进行操作。", lastNotice(list));
        assertEquals("bar_changea", change("bar_changea", ledger));

        // A framework contract is refused bar_changeb, which the notice names as a tax-rate
        // change, but it is accepted for bar_changed_frame.
        Object framework = contract("CT003", Map.of("frameworkcontract", true));
        assertEquals("", change("bar_changeb", framework));
        assertEquals("框架合同不支持变更税率。", lastNotice(list));
        assertEquals("bar_changed_frame", change("bar_changed_frame", framework));
        // A contract with paybyrata set is refused bar_changec yet allowed bar_changeb.
        Object byRate = contract("CT004", Map.of("paybyrata", true));
        assertEquals("", change("bar_changec", byRate));
        assertEquals("按比例支付合同暂时不支持此变更操作。", lastNotice(list));
        assertEquals("bar_changeb", change("bar_changeb", byRate));
        // sbilltype "1" makes the contract an integrated bill, and the refusal names its bill
        // number.
        Object integrated = contract("CT005", Map.of("sbilltype", "1"));
        assertEquals("", change("bar_changed", integrated));
        assertEquals("单据编号：CT005为集成单据，无法进行此操作，请重新选择。", lastNotice(list));
    }

    @Test
    void aTaxRateChangeFollowsOnlyNoAmountChangeAndNothingUnfinished() {
        Object ledger = contract("CT001", Map.of());
        // A finished (status E) stop bill whose entry points back through wbsrcbillid does not
        // block a tax-rate change.
        Host.seed(FORM, Map.of("billno", "CT001-Z", "billstatus", "E", "detailtype", "biztype_stopbill",
                "expenseentryentity", List.of(Map.of("wbsrcbillid", ledger))));
        assertEquals("bar_changeb", change("bar_changeb", ledger));
        // A finished change bill with changetype "A" does block it, and the notice cites an
        // earlier amount change.
        Host.seed(FORM, Map.of("billno", "CT001-1", "billstatus", "E", "detailtype", "biztype_changebill", "changetype", "A",
                "expenseentryentity", List.of(Map.of("wbsrcbillid", ledger))));
        assertEquals("", change("bar_changeb", ledger));
        assertEquals("已做过金额变更的单据不可变更税率。", lastNotice(list));

        Object second = contract("CT002", Map.of());
        // An unfinished change bill (status C) linked by srcsourceid blocks bar_changed with ONWAY
        // formatted with the change wording.
        Host.seed(FORM, Map.of("billno", "CT002-1", "billstatus", "C", "srcsourceid", second));
        assertEquals("", change("bar_changed", second));
        assertEquals(String.format(ONWAY, "变更"), lastNotice(list));
        Object third = contract("CT003", Map.of());
        // The same ONWAY refusal comes from a public reimbursement in status B that references the
        // contract in its entry row.
        Host.seed("er_publicreimbursebill", Map.of("billno", "BX001", "billstatus", "B",
                "expenseentryentity", List.of(Map.of("wbsrcbillid", third))));
        assertEquals("", change("bar_changed", third));
        assertEquals(String.format(ONWAY, "变更"), lastNotice(list));
    }

    @Test
    void listOperationsFreezeCheckIntegrationBillsAndDownstreamBills() {
        Object first = contract("CT001", Map.of());
        Object second = contract("CT002", Map.of("billstatus", "F"));
        // Both rows are frozen together, and the one stored with status F ends as G.
        Host.selectListRows(list, null, first, second);
        assertTrue(Host.operate(list, "frozen").isSuccess());
        assertEquals("冻结成功。", lastNotice(list));
        assertEquals("G", Store.load(FORM, second).getString("billstatus"));
        Host.selectListRows(list, null, first);
        // A frozen contract refuses pushtoprepay. Unfreezing then succeeds once, and a second
        // unfreeze fails because the contract is no longer frozen.
        assertFalse(Host.operate(list, "pushtoprepay").isSuccess());
        assertEquals("单据处于冻结状态，无法执行该操作。", lastNotice(list));
        assertTrue(Host.operate(list, "unfrozen").isSuccess());
        assertFalse(Host.operate(list, "unfrozen").isSuccess());
        assertEquals("合同“CT001”未冻结，不能解冻。", lastNotice(list));

        Object integrated = contract("CT009", Map.of("sbilltype", "1"));
        Host.selectListRows(list, null, first, integrated);
        // One integrated bill in the selection fails submit for the whole selection, and the
        // notice wraps its number in brackets.
        assertFalse(Host.operate(list, "submit").isSuccess());
        assertEquals("单据编号：[CT009]为集成单据，无法进行此操作，请重新选择。", lastNotice(list));
        Object draft = contract("CT010", Map.of("billstatus", "A"));
        // A draft (A) submitted alone moves to B, and the integrated bill can still be deleted
        // from the list.
        Host.selectListRows(list, null, draft);
        assertTrue(Host.operate(list, "submit").isSuccess());
        assertEquals("B", Store.load(FORM, draft).getString("billstatus"));
        Host.selectListRows(list, null, integrated);
        assertTrue(Host.operate(list, "delete").isSuccess());
        assertNull(Store.load(FORM, integrated));

        // partb here is supplier 600, so it cannot be merged with the first contract into one
        // publicreimburse push.
        Object otherParty = contract("CT003", Map.of("partb", Store.load("bd_supplier", 600L)));
        Host.selectListRows(list, null, first, otherParty);
        assertFalse(Host.operate(list, "publicreimburse").isSuccess());
        assertEquals("所选合同的签约方、币别或费用承担公司不一致，不能合并下推。", lastNotice(list));
        // A finished prepay bill whose entry references the first contract blocks
        // pushtocontractstop with the ONWAY notice.
        Host.seed("er_prepaybill", Map.of("billno", "YF001", "billstatus", "E", "expenseentryentity", List.of(Map.of("wbsrcbillid", first))));
        Host.selectListRows(list, null, first);
        assertFalse(Host.operate(list, "pushtocontractstop").isSuccess());
        assertEquals(String.format(ONWAY, "合同终止"), lastNotice(list));
        // None of the operations in this test, whether refused or successful, left a form shown
        // from the list.
        assertTrue(list.getShownForms().isEmpty());
        // the platform's own refusals: a push by its rule condition, a delete of a record open for editing
        Host.selectListRows(list, null, contract("CT001-B1", Map.of("detailtype", "biztype_changebill")));
        Host.clickToolbar(list, "toolbarap", "barstopbill");
        assertEquals("单据CT001-B1不满足转换规则的条件。", lastNotice(list));
        // Opening the contract in its edit form holds it, so a list delete fails with the
        // locked-record notice.
        Host.open(FORM, first, "er");
        Host.selectListRows(list, null, first);
        assertFalse(Host.operate(list, "delete").isSuccess());
        assertEquals("数据“CT001”正在被编辑，已被锁定。", lastNotice(list));
    }

    @Test
    void aChangeButtonShowsTheChangeBillOfItsTypeWithTheParties() {
        // Two party rows: organisation 100 with signcontract "0" and supplier 500 with
        // signcontract "1".
        Object pk = contract("CT001", Map.of("expenseentryentity", List.of(Map.of("expenseamount", new BigDecimal("800"))),
                "contractpartyentry", List.of(Map.of("signcontract", "0", "partytype", "bos_org", "contractparty", Store.load("bos_org", 100L)),
                        Map.of("signcontract", "1", "partytype", "bd_supplier", "contractparty", Store.load("bd_supplier", 500L)))));
        // The accepted click shows a prefilled change bill. It has detailtype biztype_changebill,
        // changetype "C" and srcsourceid set to the contract. Party row 1 carries supplier 500
        // marked as coming from "botp", and expense row 0 points back through wbsrcbillid with
        // itemfrom "1".
        assertEquals("bar_changec", change("bar_changec", pk));
        IDataModel model = Host.lastShown(list).getModel();
        assertEquals("biztype_changebill", model.getValue("detailtype"));
        assertEquals("C", model.getValue("changetype"));
        assertEquals(pk, model.getValue("srcsourceid"));
        assertEquals(500L, ((DynamicObject) model.getValue("contractparty", 1)).getPkValue());
        assertEquals("botp", model.getValue("partentryfrom", 1));
        assertEquals(pk, model.getValue("wbsrcbillid", 0));
        assertEquals("1", model.getValue("itemfrom", 0));
    }

    @Test
    void assetPushShowsTheReimbursementAndStakeholdersChangeOnlyOnOpenLedgers() {
        Object pk = contract("CT001", Map.of());
        Host.selectListRows(list, null, pk);
        // The shown reimbursement holds the selected contract in the contractsid field of its
        // first row.
        assertTrue(Host.operate(list, "assetreimburse").isSuccess());
        assertEquals(pk, Host.lastShown(list).getModel().getValue("contractsid", 0));

        Object stop = contract("CT002", Map.of("detailtype", "biztype_stopbill"));
        Object closed = contract("CT003", Map.of("billstatus", "H"));
        // changedprojectower fails for the whole selection when any row is a stop bill or is
        // closed (status H), even with a plain ledger alongside it.
        Host.selectListRows(list, null, pk, stop);
        assertFalse(Host.operate(list, "changedprojectower").isSuccess());
        assertEquals("合同变更单/合同终止单不支持变更干系人，请重新选择单据。", lastNotice(list));
        Host.selectListRows(list, null, pk, closed);
        assertFalse(Host.operate(list, "changedprojectower").isSuccess());
        assertEquals("所选单据的单据状态不支持变更干系人，请重新选择单据。", lastNotice(list));
    }

    @Test
    void costEstimatesNameEveryExpiredContract() {
        // a and b carry end dates already past, and c has none.
        Object a = contract("CT001", Map.of("frameworkcontract", true, "enddate", "2020-01-31"));
        Object b = contract("CT002", Map.of("frameworkcontract", true, "enddate", "2020-02-29"));
        Object c = contract("CT003", Map.of("frameworkcontract", true));
        Host.selectListRows(list, null, a, b, c);
        // The combined push fails. The notice lists each expired bill number in selection order,
        // every one preceded by a space, while c alone pushes.
        assertFalse(Host.operate(list, "pushcostestimatebill").isSuccess());
        assertEquals("单据“ CT001 CT002”已超过合同截止日期，无法下推。", lastNotice(list));
        Host.selectListRows(list, null, c);
        assertTrue(Host.operate(list, "pushcostestimatebill").isSuccess());
    }

    @Test
    void signFromTheListKeepsTheAttachmentsOfTheSelectedContract() {
        Object pk = contract("CT001", Map.of());
        Host.selectListRows(list, null, pk);
        // The sign form receives the contract pk as custom parameter contractId. After the date,
        // address and upload are filled in, btnok stores the attachment with interid equal to that
        // pk.
        assertTrue(Host.operate(list, "docontractsign").isSuccess());
        FormView sign = Host.lastShown(list);
        assertEquals(pk, sign.getFormShowParameter().getCustomParam("contractId"));
        Host.setValue(sign, "signdate", new Date());
        Host.setValue(sign, "signaddress", "深圳");
        Host.upload(sign, "attachmentpanel", "签约.pdf", "/att/2");
        Host.click(sign, "btnok");
        assertEquals("签约.pdf", QueryServiceHelper.queryOne("bos_attachment", "name", new QFilter[]{new QFilter("interid", "=", pk)}).getString("name"));

        // A contract in status F is refused signing; the notice requires the ledger type and the
        // audited status.
        Object executing = contract("CT002", Map.of("billstatus", "F"));
        Host.selectListRows(list, null, executing);
        assertFalse(Host.operate(list, "docontractsign").isSuccess());
        assertEquals("单据类型为“合同台账”，合同状态为“审核通过”时才能执行此操作。", lastNotice(list));
    }

    @Test
    void importThroughTheIntegrationHubAsksBeforeWritingOverExistingBills() {
        // With no hub scheme for er_contractbill, the import stops at a notice.
        Host.clickToolbar(list, "toolbarap", "importdts");
        assertEquals("集成平台未配置“er_contractbill”的导入方案。", lastNotice(list));

        // Scheme EAS_CONTRACT gets two records, and one matches the existing CT001.
        IscHubServer.addScheme(FORM, "EAS_CONTRACT");
        IscHubServer.addRecord("EAS_CONTRACT", Map.of("billno", "CT001", "contractamount", "5000", "billstatus", "F"));
        IscHubServer.addRecord("EAS_CONTRACT", Map.of("billno", "CT100", "contractamount", "800", "billstatus", "E"));
        Object existing = contract("CT001", Map.of());
        Host.clickToolbar(list, "toolbarap", "importdts");
        // The import first asks before overwriting, through a message box rather than a
        // notification, and stores nothing yet, so CT100 does not exist.
        assertEquals("以下单据已存在，是否覆盖导入：CT001", list.getMessages().get(list.getMessages().size() - 1)[0]);
        assertNull(QueryServiceHelper.queryOne(FORM, "id", new QFilter[]{new QFilter("billno", "=", "CT100")}));
        // Answering Yes imports both records. The existing bill takes the hub's status F, and both
        // bills end with sbilltype "1".
        Host.answer(list, MessageBoxResult.Yes);
        assertEquals("已从集成平台导入2张单据。", lastNotice(list));
        assertEquals("1", Store.load(FORM, existing).getString("sbilltype"));
        assertEquals("F", Store.load(FORM, existing).getString("billstatus"));
        assertEquals("1", QueryServiceHelper.queryOne(FORM, "sbilltype", new QFilter[]{new QFilter("billno", "=", "CT100")}).getString("sbilltype"));
    }
}
