/*
 * Tests the AI invoice import toolbar item on the card-grid trip reimbursement bill against the
 * invoice-cloud fixture. Each test reseeds the fixture, then builds a stored bill through tripBill
 * and reopens it. It then clicks the toolbar item, or runs an import through the cloud's selection
 * page. Each test ends by checking that invoice row 9101 is still in place, how many expense rows
 * exist, and which forms, notices or client callbacks appeared.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.notices;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.parameter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

/** Job I5: AI import on the card-grid trip reimbursement bill, which the licence service refuses. */
public class ImportInvoiceForNewTripReimPCAiPluginTest {
    /**
     * Form id used both to seed the stored bill and to reopen it, so the two always refer to the
     * same entity.
     */
    private static final String TRIP = "er_tripreimburse_cardgrid";

    @BeforeEach
    void seed() {
        // Resets the base data, the cloud server's held invoices and the cloud configuration
        // before every test, so nothing one test holds or seeds leaks into the next.
        InvoiceCloudFixture.seed();
    }

    private static FormView tripBill(Map<String, Object> extra) {
        // Copied into a HashMap because Map.of is immutable and putAll below must be able to add
        // or replace keys. The defaults give company 110 (cloud enabled in the fixture) and one
        // invoice row 9101 for serial S1.
        Map<String, Object> values = new HashMap<>(Map.of("company", 110L, "costcompany", 110L, "currency", 1L, "bizdate", "2024-05-10",
                "invoiceentry", List.of(Map.of("id", 9101L, "serialno", "S1", "invoiceno", "1001", "invoicefrom", "1"))));
        values.putAll(extra);
        // Seeds the bill, then opens it by primary key, so the plugins run on a saved bill rather
        // than a new one.
        return Host.open(TRIP, Host.seed(TRIP, values).getPkValue(), "er");
    }

    @Test
    void aiImportIsHiddenAndStopsAtTheLicence() {
        // One trip row is supplied so that a missing trip, the case tested next, is not why the
        // click stops.
        FormView view = tripBill(Map.of("tripentry", List.of(Map.of("startdate", "2024-05-08", "enddate", "2024-05-09"))));
        IDataModel model = view.getModel();
        assertEquals(Boolean.FALSE, view.getControlState("ainewimportinvoice", "visible"));

        // The click is dispatched even though the item is hidden. The assertions below show it
        // changes nothing: the invoice row stays, no expense rows appear, and no form or notice is
        // shown.
        Host.clickToolbar(view, "tbmain", "ainewimportinvoice");
        assertEquals(9101L, model.getEntryRowEntity("invoiceentry", 0).getPkValue());
        assertEquals(0, model.getEntryRowCount("entryentity"));
        assertTrue(view.getShownForms().isEmpty());
        assertTrue(notices(view).isEmpty());
    }

    @Test
    void aCompanyThatBuildsNoTripsNeedsOneFirst() {
        // Sets company 110's aigeneratetrip parameter to "0". With no trip rows on the bill, the
        // click yields exactly this one notice.
        parameter(110L, "aigeneratetrip", "0");
        FormView view = tripBill(Map.of());
        Host.clickToolbar(view, "tbmain", "ainewimportinvoice");
        assertEquals(List.of("请先编辑行程或先关联出差申请单。"), notices(view));
    }

    @Test
    void attachmentsStillRecognisedShowTheProgressFirst() {
        Host.seed("er_stdconfig", Map.of("key", "enableOcr", "value", "true"));
        // Two attachments with different ocrstatus values, with OCR enabled just above. The click
        // must open the progress bar before anything else.
        FormView view = tripBill(Map.of("invoiceattachinfo", List.of(Map.of("ocrstatus", "0", "taskid", "t1"),
                Map.of("ocrstatus", "1", "taskid", "t2"))));
        Host.clickToolbar(view, "tbmain", "ainewimportinvoice");
        FormView progress = Host.lastShown(view);
        assertEquals("er_attrprogressbar", progress.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, progress.getFormShowParameter().getOpenStyle().getShowType());
        // After the progress form is closed, the shown-form count stays at one and invoice row
        // 9101 is untouched, so closing starts no further form.
        Host.closeChild(progress);
        assertEquals(1, view.getShownForms().size());
        assertEquals(9101L, view.getModel().getEntryRowEntity("invoiceentry", 0).getPkValue());
    }

    @Test
    void anImportAsksForSmartReimbursementWhichStopsAtTheLicence() {
        // With aiautoimport set to "1" for company 110, confirming the selection page also runs
        // the smart reimbursement step.
        parameter(110L, "aiautoimport", "1");
        FormView view = tripBill(Map.of());
        InvoiceCloudFixture.importInvoices(view, "S2");
        IDataModel model = view.getModel();
        // Importing S2 adds a second invoice row, and the bill now has one trip row and one
        // expense row.
        assertEquals(2, model.getEntryRowCount("invoiceentry"));
        assertEquals(1, model.getEntryRowCount("tripentry"));
        assertEquals(1, model.getEntryRowCount("entryentity"));
        // Queued client callbacks are delivered before checking. Afterwards the invoice rows are
        // intact, only the selection page was shown, and no callbacks remain queued.
        Host.deliverClientCallBacks(view);
        assertEquals(9101L, model.getEntryRowEntity("invoiceentry", 0).getPkValue());
        assertEquals(1, view.getShownForms().size());
        assertEquals(List.of(), view.takeClientCallBacks());
    }
}
