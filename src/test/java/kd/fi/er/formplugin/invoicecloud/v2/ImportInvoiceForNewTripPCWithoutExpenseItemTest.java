/*
 * Exercises the invoice cloud features of the daily bill against InvoiceCloudServer: choosing
 * invoices and turning them into invoice and expense rows, linking with or without auto match,
 * showing or hiding import buttons, editing invoices, listing, downloading and attaching them, and
 * checking them on the cloud. InvoiceCloudFixture.seed runs before each test and most tests start
 * from dailyWithInvoices, so serial numbers S1 and S2, invoice numbers 1001 and 2002, recur
 * throughout. Invoices put on the server with InvoiceCloudServer.hold before the bill opens change
 * what the select page lists or what a check returns.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.notices;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import invoicecloud.InvoiceCloudServer;

/** Jobs I2-I4 on the daily reimbursement bill: import, check and delete invoices. */
public class ImportInvoiceForNewTripPCWithoutExpenseItemTest {

    @BeforeEach
    void seed() {
        InvoiceCloudFixture.seed();
    }

    /**
     * Reads an entry amount; amounts are compared with compareTo so their scale does not matter.
     */
    private static BigDecimal dec(IDataModel model, String field, int row) {
        return (BigDecimal) model.getValue(field, row);
    }

    /**
     * N1 is held with another buyer tax number, so the select page, opened with a taxRegNum
     * parameter, lists only S1 and S2. Confirming both rows makes two invoice rows and two expense
     * rows: the first invoice's tax of 13 is shown apart within its 113, the second keeps all 206
     * with zero tax and no expense item, and each invoice row points at its expense row's pk.
     */
    @Test
    void chosenInvoicesBecomeInvoiceRowsWithTheirExpenseRows() {
        JSONObject otherBuyers = InvoiceCloudFixture.invoice("N1", "10", "7007", "2024-05-10", "10", "0", "0", "10");
        otherBuyers.put("buyerTaxNo", "91110000HB");
        InvoiceCloudServer.hold(otherBuyers);
        FormView view = Host.openNew(InvoiceCloudFixture.DAILY, "er");
        Host.clickToolbar(view, "tbmain", "selectinvoice");
        FormView page = Host.lastShown(view);
        assertEquals("er_invoicecloud_select", page.getFormShowParameter().getFormId());
        assertEquals("91440000HN", page.getFormShowParameter().getCustomParam("taxRegNum"));
        assertEquals(List.of("S1", "S2"), page.getModel().getEntryEntity("invoiceentry").stream().map(r -> r.get("serialno")).collect(Collectors.toList()));
        Host.selectRows(page, "invoiceentry", 0, 1);
        Host.click(page, "btnok");

        IDataModel model = view.getModel();
        assertEquals(2, model.getEntryRowCount("invoiceentry"));
        assertEquals("2002", model.getValue("invoiceno", 1));
        assertEquals(0, new BigDecimal("113").compareTo(dec(model, "currtotalamount", 0)));
        assertEquals(2, model.getEntryRowCount("expenseentryentity"));
        assertEquals(0, new BigDecimal("113").compareTo(dec(model, "expenseamount", 0)));
        assertEquals(0, new BigDecimal("13").compareTo(dec(model, "taxamount", 0)));
        assertEquals(0, new BigDecimal("206").compareTo(dec(model, "expenseamount", 1)));
        // the ordinary invoice's tax is not deductible: it stays in the amount
        assertEquals(0, BigDecimal.ZERO.compareTo(dec(model, "taxamount", 1)));
        assertNull(model.getValue("expenseitem", 1));
        assertEquals(model.getEntryRowEntity("expenseentryentity", 1).getPkValue(), model.getValue("itementryid", 1));
        assertEquals("2", view.getControlState("lbl_invoicecount", "text"));
        assertEquals(Boolean.FALSE, view.getControlState("automapinvoice", "enable"));
        // After import the client is asked to run smart reimbursement, the only callback taken.
        assertEquals(List.of("triggerSmartReimburseAfterImport"), view.takeClientCallBacks());
        // the head total is the rows' sum in the bill currency; the saved bill opens with it, unchanged
        assertEquals(0, new BigDecimal("319").compareTo((BigDecimal) model.getValue("approveamount")));
        // 319 is 113 + 206 at rate 1; rate 2 on row 1 gives 113 + 206 × 2 = 525, and the reopened
        // saved bill must show 525 without being marked changed.
        Host.setValue(view, "exchangerate", new BigDecimal("2"), 1);
        assertEquals(0, new BigDecimal("525").compareTo((BigDecimal) model.getValue("approveamount")));
        Host.operate(view, "save");
        IDataModel saved = Host.open(InvoiceCloudFixture.DAILY, model.getDataEntity().getPkValue(), "er").getModel();
        assertEquals(0, new BigDecimal("525").compareTo((BigDecimal) saved.getValue("approveamount")));
        assertFalse(saved.getDataChanged());

        // the same invoice again is not imported twice
        InvoiceCloudFixture.importInvoices(view, "S1");
        assertEquals(2, model.getEntryRowCount("invoiceentry"));
        // Other notices may be present as well, so only containment of the duplicate notice is
        // checked.
        assertTrue(notices(view).contains("发票“1001”已在单据中，不再导入。"));
    }

    /**
     * With auto match off, the invoice item row keeps item entry id 0 and the link lives in the
     * expense row's invoiceandexpense subentry, pointing at the invoice row's pk; the invoice row
     * is flagged ismapexpense 1.
     */
    @Test
    void withoutAutoMatchTheExpenseRowsHoldTheLinks() {
        FormView view = Host.openNew(InvoiceCloudFixture.DAILY, "er");
        Host.setValue(view, "automapinvoice", false);
        InvoiceCloudFixture.importInvoices(view, "S1", "S2");
        IDataModel model = view.getModel();
        assertEquals(0L, model.getEntryRowEntity("invoiceitementry", 0).getLong("itementryid"));
        assertEquals(model.getEntryRowEntity("invoiceentry", 1).getPkValue(),
                model.getEntryRowEntity("expenseentryentity", 1).getDynamicObjectCollection("invoiceandexpense").get(0).get("invoiceentryid"));
        assertEquals("1", model.getValue("ismapexpense", 1));

        // deleting a linked invoice drops the link and keeps the amount of a row matched by hand
        Host.deleteRow(view, "invoiceentry", 1);
        // The expense row survives with its link removed, itemfrom reset to 0 and its 206 kept,
        // while the deleted invoice's item row goes, leaving one.
        assertEquals(2, model.getEntryRowCount("expenseentryentity"));
        assertTrue(model.getEntryRowEntity("expenseentryentity", 1).getDynamicObjectCollection("invoiceandexpense").isEmpty());
        assertEquals("0", model.getValue("itemfrom", 1));
        assertEquals(0, new BigDecimal("206").compareTo(dec(model, "expenseamount", 1)));
        assertEquals(1, model.getEntryRowCount("invoiceitementry"));
    }

    /**
     * Without company 110's cloud config the select button shows no page, only a notice, and
     * isenableinvoice is false.
     */
    @Test
    void aCompanyWithoutTheCloudCannotChooseInvoices() {
        DeleteServiceHelper.delete("er_invoicecloudcfg", new QFilter[]{new QFilter("org", "=", 110L)});
        FormView view = Host.openNew(InvoiceCloudFixture.DAILY, "er");
        Host.clickToolbar(view, "tbmain", "selectinvoice");
        assertTrue(view.getShownForms().isEmpty());
        assertEquals(List.of("当前费用承担公司未启用发票云，请先启用。"), notices(view));
        assertEquals(Boolean.FALSE, view.getModel().getValue("isenableinvoice"));
    }

    /**
     * A bill with specialbill B shows the no-merge import button in place of the normal select
     * button.
     */
    @Test
    void importButtonsFollowTheSpecialBillAndTheBusinessItemPlugin() {
        Host.seed("er_bizitem", Map.of("id", 66L, "number", "BI", "name", "办公"));
        Object specialBill = Host.seed(InvoiceCloudFixture.DAILY, Map.of("applier", 10L, "org", 200L, "company", 110L, "costdept", 200L,
                "costcompany", 110L, "currency", 1L, "specialbill", "B")).getPkValue();
        FormView view = Host.open(InvoiceCloudFixture.DAILY, specialBill, "er");
        assertEquals(Boolean.TRUE, view.getControlState("selectinvoicenomerge1", "visible"));
        assertEquals(Boolean.FALSE, view.getControlState("selectinvoice", "visible"));

        // With the standard config key set true and a plugin setup for business item 66 whose
        // all-in-one plugin is disabled and no-merge plugin enabled, only the no-merge button
        // stays visible, with a localized caption.
        Host.seed("er_stdconfig", Map.of("key", "AiMobilePhoneReimbursement", "value", "true"));
        Host.seed("er_invoicepginfo", Map.of("billgroup", Host.seed("bos_entityobject", Map.of("id", 5L, "number", InvoiceCloudFixture.DAILY)),
                "bizitem", 66L, "clienttype", "1", "enable", "1", "pluginentry", List.of(
                        Map.of("invoicepluginpath", "a.b.ImportInOneExpenseItemPlugin", "pluginenable", false, "invoiceclicksign", ""),
                        Map.of("invoicepluginpath", "a.b.ImportNoMergePlugin", "pluginenable", true, "invoiceclicksign", ""))));
        Object withItem = Host.seed(InvoiceCloudFixture.DAILY, Map.of("applier", 10L, "org", 200L, "company", 110L, "costdept", 200L,
                "costcompany", 110L, "currency", 1L, "bizitem", 66L)).getPkValue();
        view = Host.open(InvoiceCloudFixture.DAILY, withItem, "er");
        assertEquals(Boolean.TRUE, view.getControlState("selectinvoicenomerge1", "visible"));
        assertEquals(Boolean.FALSE, view.getControlState("selectinvoiceallinone", "visible"));
        assertEquals(Boolean.FALSE, view.getControlState("expenseimportinvoice", "visible"));
        assertEquals(Map.of("zh_CN", "导入发票"), view.getControlState("selectinvoicenomerge1", "text"));
    }

    /**
     * Editing invoice row 1 without changing its type rewrites that row: number 2003, total 309
     * and the detail amount 300 as the amount excluding tax, with no extra row.
     */
    @Test
    void anEditedInvoiceIsRewrittenInPlace() {
        FormView view = InvoiceCloudFixture.dailyWithInvoices("S1", "S2");
        IDataModel model = view.getModel();
        model.setEntryCurrentRowIndex("invoiceentry", 1);
        Host.clickToolbar(view, "tbmain", "editinvoice");
        FormView page = Host.lastShown(view);
        assertEquals("2002", page.getModel().getValue("invoiceno"));
        Host.setValue(page, "invoiceno", "2003");
        Host.setValue(page, "totalamount", new BigDecimal("309"));
        Host.setValue(page, "detailamount", new BigDecimal("300"), 0);
        Host.click(page, "btnok");

        assertEquals(2, model.getEntryRowCount("invoiceentry"));
        assertEquals("2003", model.getValue("invoiceno", 1));
        assertEquals(0, new BigDecimal("309").compareTo(dec(model, "totalamount", 1)));
        assertEquals(0, new BigDecimal("300").compareTo(dec(model, "excludeamount", 1)));
    }

    /**
     * Changing the type to 4 replaces row 1 with an invoice of serial ES2 in the same place, and
     * its expense row takes the new total 339.
     */
    @Test
    void anEditedInvoiceOfAnotherTypeReplacesTheRow() {
        FormView view = InvoiceCloudFixture.dailyWithInvoices("S1", "S2");
        IDataModel model = view.getModel();
        model.setEntryCurrentRowIndex("invoiceentry", 1);
        Host.clickToolbar(view, "tbmain", "editinvoice");
        Host.setValue(Host.lastShown(view), "invoicetype", "4");
        Host.setValue(Host.lastShown(view), "totalamount", new BigDecimal("339"));
        Host.click(Host.lastShown(view), "btnok");

        assertEquals(2, model.getEntryRowCount("invoiceentry"));
        assertEquals("ES2", model.getValue("serialno", 1));
        assertEquals(2, model.getEntryRowCount("expenseentryentity"));
        assertEquals(0, new BigDecimal("339").compareTo(dec(model, "expenseamount", 1)));
    }

    /**
     * Edit is refused when no invoice row is current and again when the row has no serial number,
     * i.e. did not come from the cloud; the two notices come in that order.
     */
    @Test
    void editNeedsARowFromTheCloud() {
        FormView view = InvoiceCloudFixture.dailyWithInvoices("S1");
        view.getModel().setEntryCurrentRowIndex("invoiceentry", -1);
        Host.clickToolbar(view, "tbmain", "editinvoice");
        view.getModel().setEntryCurrentRowIndex("invoiceentry", 0);
        view.getModel().setValue("serialno", "", 0);
        Host.clickToolbar(view, "tbmain", "editinvoice");
        assertEquals(List.of("请先选中一行发票，再进行编辑。", "所选发票不是来自发票云，无法修改。"), notices(view));
        assertEquals(1, view.getShownForms().size());
    }

    /**
     * showinvoicelist opens the cloud list for every serial number; the invoice number link opens
     * it for one row, and the address link opens that invoice's file.
     */
    @Test
    void invoiceListAndAttachmentsComeFromTheCloud() {
        FormView view = InvoiceCloudFixture.dailyWithInvoices("S1", "S2");
        Host.operate(view, "showinvoicelist");
        FormView list = Host.lastShown(view);
        assertEquals("er_invoicecloud_list", list.getFormShowParameter().getFormId());
        assertEquals(List.of("S1", "S2"), list.getFormShowParameter().getCustomParam("serialNos"));
        // a row's invoice number link shows that invoice on the cloud, its address link downloads it
        Host.clickHyperLink(view, "invoiceentry", "invoiceno", 1);
        assertEquals(List.of("S2"), Host.lastShown(view).getFormShowParameter().getCustomParam("serialNos"));
        Host.clickHyperLink(view, "invoiceentry", "invaddr", 0);
        assertEquals(List.of("https://invoice.example/S1.pdf"), view.getOpenedUrls());

        // Sync needs a saved bill; after saving, two syncs still leave two attachments, one per
        // invoice, and saving after row 1 is deleted leaves only S1's.
        Host.clickToolbar(view, "tbmain", "bar_syncattachment");
        assertEquals("请先保存单据，再同步发票附件。", notices(view).get(notices(view).size() - 1));
        Host.operate(view, "save");
        Host.clickToolbar(view, "tbmain", "bar_syncattachment");
        Host.clickToolbar(view, "tbmain", "bar_syncattachment");
        assertEquals(2, QueryServiceHelper.query("bos_attachment", "id", null).size());

        // saving without an invoice deletes its attachment
        Host.deleteRow(view, "invoiceentry", 1);
        Host.operate(view, "save");
        assertEquals(List.of("S1"), QueryServiceHelper.query("bos_attachment", "serialno", null).stream()
                .map(a -> a.getString("serialno")).toList());
    }

    /**
     * S2 is held with check status 2, so the summary already names 2002 before any check. Checking
     * all marks S1 passed (1) and renumbers it VS1 on invoice and item rows, marks S2 failed (2),
     * and saves the bill, whose bill number the cloud links to VS1 only. Checking selected with
     * nothing chosen, then with only the passed row 0, adds two more notices.
     */
    @Test
    void checkingMarksPassedInvoicesAndSavesTheBill() {
        JSONObject failed = InvoiceCloudFixture.invoice("S2", "10", "2002", "2024-05-09", "206", "6", "0.03", "200");
        failed.put("checkStatus", "2");
        InvoiceCloudServer.hold(failed);
        FormView view = InvoiceCloudFixture.dailyWithInvoices("S1", "S2");
        IDataModel model = view.getModel();
        assertEquals("发票“2002”查验不通过。", view.getControlState("invoice_validate_summary", "text"));
        Host.operate(view, "validateallinvoice");

        assertEquals("1", model.getValue("ie_validatest", 0));
        assertEquals("VS1", model.getValue("serialno", 0));
        assertEquals("VS1", model.getValue("invoiceitemserialno", 0));
        assertEquals("2", model.getValue("ie_validatest", 1));
        assertEquals(List.of("发票“2002”查验未通过。"), notices(view));
        // the cloud holds the checked invoice under the number the saved bill keeps
        assertEquals(Set.of("VS1"), InvoiceCloudServer.linkedTo(Store.load(InvoiceCloudFixture.DAILY, model.getDataEntity().getPkValue()).getString("billno")));

        Host.operate(view, "validateselectedinvoice");
        Host.selectRows(view, "invoiceentry", 0);
        Host.operate(view, "validateselectedinvoice");
        assertEquals(List.of("发票“2002”查验未通过。", "请选中发票进行查验。", "选中的发票已全部查验通过，无需再次查验。"), notices(view));
    }

    /**
     * The check still passes and saves the bill after the expense rows were cleared straight on
     * the entry collection, leaving the invoice without its expense row.
     */
    @Test
    void checkingABillWhoseExpenseRowsAreGoneSavesIt() {
        FormView view = InvoiceCloudFixture.dailyWithInvoices("S1");
        IDataModel model = view.getModel();
        model.getEntryEntity("expenseentryentity").clear(); // the expense row is gone, its invoice stays
        Host.operate(view, "validateallinvoice");
        assertEquals("1", model.getValue("ie_validatest", 0));
        assertNotNull(Store.load(InvoiceCloudFixture.DAILY, model.getDataEntity().getPkValue()));
    }

    /**
     * A serial number the cloud does not know fails the check with the cloud's error in the
     * notice, and the bill is not saved.
     */
    @Test
    void aCloudFailureStopsTheCheckWithoutSaving() {
        FormView view = InvoiceCloudFixture.dailyWithInvoices("S1");
        view.getModel().setValue("serialno", "GONE", 0);
        Host.operate(view, "validateallinvoice");
        assertEquals(List.of("发票云查验服务异常，异常原因：发票不存在：GONE。"), notices(view));
        assertNull(Store.load(InvoiceCloudFixture.DAILY, view.getModel().getDataEntity().getPkValue()));
    }
}
