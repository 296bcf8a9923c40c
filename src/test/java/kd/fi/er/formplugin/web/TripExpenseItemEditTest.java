/*
 * Checks the travel expense item form by driving it through the Host harness. Each test opens the
 * form, either new or by primary key, and then changes fields, clicks controls or runs operations.
 * It then asserts the resulting model values, or the combo items set on the ctrltype control.
 * start() runs before every test and seeds the same three orgs. Icon-picker tests fill and confirm
 * the last child view shown by a click. SITE prefixes every expected icon path that the form
 * completes.
 */
package kd.fi.er.formplugin.web;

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
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

/** Jobs B1-B3: the travel expense item form as the platform opens it with TripExpenseItemEdit. */
class TripExpenseItemEditTest {
    private static final String FORM = "er_tripexpenseitem";
    /**
     * Expected prefix for relative icon paths once the form completes them. The path's leading
     * slash is dropped, so "/icons/a.png" is expected as SITE + "icons/a.png".
     */
    private static final String SITE = "http://localhost:8080/ierp/";

    @BeforeEach
    void start() {
        Host.start(10L, 200L);
        // The seeded orgs form a chain: 200, which is not a company, sits under 110, which sits
        // under the root 100. The preset-record tests expect createorg 110 in the default context,
        // and 100 when the context org is set to the unseeded 999.
        Host.seed("bos_org", Map.of("id", 100L, "name", "集团", "iscompany", true));
        Host.seed("bos_org", Map.of("id", 110L, "name", "华南公司", "parent", 100L, "iscompany", true));
        Host.seed("bos_org", Map.of("id", 200L, "name", "华南销售部", "parent", 110L));
    }

    @Test
    void desktopIconPickerWritesTheReturnedIcon() {
        FormView view = Host.openNew(FORM, "er");
        Host.click(view, "expenseitemicon");
        // The child view the click opened, read from the parent view so the test can fill and
        // confirm it.
        FormView picker = Host.lastShown(view);
        assertEquals("er_expenseitempic", picker.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, picker.getFormShowParameter().getOpenStyle().getShowType());
        // The desktop picker's value is a path and a colour joined by a comma. The desktop field
        // keeps it unchanged, unlike the mobile field in the next test.
        Host.setValue(picker, "icon", "/icons/pc/expenseitem/taxi.png,#ff9f1a");
        Host.click(picker, "btnok");
        assertEquals("/icons/pc/expenseitem/taxi.png,#ff9f1a", view.getModel().getValue("expenseitemicon"));
    }

    @Test
    void mobileIconPickerWritesTheFullPathOnTheSite() {
        FormView view = Host.openNew(FORM, "er");
        Host.click(view, "expenseitemiconmob");
        FormView picker = Host.lastShown(view);
        assertEquals("ide_pictureselector", picker.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, picker.getFormShowParameter().getOpenStyle().getShowType());
        Host.setValue(picker, "picture", "/icons/a.png");
        Host.click(picker, "btnok");
        // The mobile field gets the site prefix with the leading slash dropped: "/icons/a.png"
        // becomes SITE + "icons/a.png".
        assertEquals(SITE + "icons/a.png", view.getModel().getValue("expenseitemiconmob"));
    }

    @Test
    void closingAPickerWithoutDataKeepsTheIcon() {
        FormView view = Host.openNew(FORM, "er");
        Host.click(view, "expenseitemiconmob");
        // Closing without confirming returns no data, so neither icon field is written and both
        // stay null on a new record.
        Host.closeChild(Host.lastShown(view));
        Host.click(view, "expenseitemicon");
        Host.closeChild(Host.lastShown(view));
        assertNull(view.getModel().getValue("expenseitemiconmob"));
        assertNull(view.getModel().getValue("expenseitemicon"));
    }

    @Test
    void attributeSetsTaxRateAndFlags() {
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        // Attribute values are passed as strings. "3" is expected to give rate 3 and flags
        // isoffset true, isvactax true, noinvoice false.
        Host.setValue(view, "attribute", "3");
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) model.getValue("taxrate")));
        assertEquals(List.of(true, true, false), flags(model));

        // Each later attribute overwrites the rate: "2" gives 9 and "5" gives zero.
        Host.setValue(view, "attribute", "2");
        assertEquals(0, new BigDecimal(9).compareTo((BigDecimal) model.getValue("taxrate")));
        Host.setValue(view, "attribute", "5");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("taxrate")));
    }

    @Test
    void attributeOneNeedsNoInvoiceAndSevenIsNotDefault() {
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        Host.setValue(view, "attribute", "1");
        assertEquals(List.of(false, false, true), flags(model));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("taxrate")));

        // isdefault is set first so the test can show that attribute "7" turns it off. "7" also
        // gives rate 3 and the same flags as "3".
        Host.setValue(view, "isdefault", true);
        Host.setValue(view, "attribute", "7");
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) model.getValue("taxrate")));
        assertFalse((Boolean) model.getValue("isdefault"));
        assertEquals(List.of(true, true, false), flags(model));
    }

    @Test
    void turningVatOffClearsTheRateAndLongNumberFillsNumber() {
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        Host.setValue(view, "attribute", "2");
        // Attribute "2" gave rate 9. Turning VAT off zeroes the rate, and turning it back on does
        // not restore 9.
        Host.setValue(view, "isvactax", false);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("taxrate")));
        Host.setValue(view, "isvactax", true);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("taxrate")));

        // Setting longnumber copies the same text into number.
        Host.setValue(view, "longnumber", "TRIP.001");
        assertEquals("TRIP.001", model.getValue("number"));
    }

    /**
     * Flag order is isoffset, isvactax, noinvoice, and the expected lists follow it. List.of
     * throws NullPointerException if any flag is null, and a non-Boolean value fails the cast.
     */
    private static List<Boolean> flags(IDataModel model) {
        return List.of((Boolean) model.getValue("isoffset"), (Boolean) model.getValue("isvactax"),
                (Boolean) model.getValue("noinvoice"));
    }

    @Test
    void saveWithoutIconSetsTheDefaultIcon() {
        FormView view = Host.openNew(FORM, "er");
        Host.setValue(view, "number", "T01");
        assertTrue(Host.operate(view, "save").isSuccess());
        // The default icon is the site prefix plus the mobile "more" icon path and a colour.
        String icon = SITE + "icons/mobile/shortcut_entrance/icon_more_80_80.png,#fffff";
        assertEquals(icon, view.getModel().getValue("expenseitemicon"));
        // Reopening by primary key shows the default was stored by the save, not only set on the
        // open view.
        Object pk = view.getModel().getDataEntity().getPkValue();
        FormView reopened = Host.open(FORM, pk, "er");
        assertEquals(icon, reopened.getModel().getValue("expenseitemicon"));
    }

    @Test
    void otherOperationsAndChosenIconsKeepTheIcon() {
        FormView view = Host.openNew(FORM, "er");
        // Per this test, submit on a record with no icon leaves the icon null; only save fills the
        // default.
        Host.operate(view, "submit");
        assertNull(view.getModel().getValue("expenseitemicon"));

        // An icon already set, here an absolute URL, is kept through submitandnew.
        Host.setValue(view, "expenseitemicon", "http://cdn/bus.png");
        Host.operate(view, "submitandnew");
        assertEquals("http://cdn/bus.png", view.getModel().getValue("expenseitemicon"));
    }

    @Test
    void loadingAPresetRecordFillsOrgAndCompletesIconPaths() {
        // isinit "1" marks a preset record. Its relative icon paths are expected to come back with
        // the site prefix on load.
        DynamicObject preset = Host.seed(FORM, Map.of("number", "P01", "isinit", "1",
                "expenseitemicon", "/icons/plane.png", "expenseitemiconmob", "/icons/plane_m.png"));
        FormView view = Host.open(FORM, preset.getPkValue(), "er");
        IDataModel model = view.getModel();
        assertEquals(110L, ((DynamicObject) model.getValue("createorg")).getPkValue());
        assertEquals(SITE + "icons/plane.png", model.getValue("expenseitemicon"));
        assertEquals(SITE + "icons/plane_m.png", model.getValue("expenseitemiconmob"));
    }

    @Test
    void presetRecordFallsBackToTheRootOrgAndOwnRecordsKeepTheirOrg() {
        // Org 999 is not seeded, and the preset record is then expected to get the root org 100 as
        // createorg.
        kd.bos.context.RequestContext.get().setOrgId(999L);
        DynamicObject preset = Host.seed(FORM, Map.of("number", "P02", "isinit", "1"));
        assertEquals(100L, ((DynamicObject) Host.open(FORM, preset.getPkValue(), "er").getModel()
                .getValue("createorg")).getPkValue());

        // A record with isinit "0" gets no createorg, and its absolute icon stays as stored.
        DynamicObject own = Host.seed(FORM, Map.of("number", "U01", "isinit", "0", "expenseitemicon", "http://cdn/x.png"));
        FormView view = Host.open(FORM, own.getPkValue(), "er");
        assertNull(view.getModel().getValue("createorg"));
        assertEquals("http://cdn/x.png", view.getModel().getValue("expenseitemicon"));
    }

    @Test
    void dailyControlDecidesWhetherTheDailyControlTypeIsOffered() {
        FormView view = Host.openNew(FORM, "er");
        // The combo items come back through the view's control state, so the unchecked cast is
        // needed.
        @SuppressWarnings("unchecked")
        List<ComboItem> items = (List<ComboItem>) view.getControlState("ctrltype", "comboitems");
        assertEquals(List.of("1", "2", "3"), items.stream().map(ComboItem::getValue).collect(Collectors.toList()));

        Host.seed("er_stdconfig", Map.of("key", "isTravelDailyControlled", "value", "true"));
        // Once the isTravelDailyControlled config is seeded as "true", the form sets no comboitems
        // state on ctrltype at all, so the state reads null.
        assertNull(Host.openNew(FORM, "er").getControlState("ctrltype", "comboitems"));
    }
}
