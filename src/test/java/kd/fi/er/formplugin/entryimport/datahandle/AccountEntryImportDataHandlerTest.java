/*
 * Imports account rows into an open daily bill with Host.importEntry and checks how each row's
 * payee, currency, rate and local amount are resolved, and that one bad payer refuses the whole
 * batch with a notice. A USD-to-CNY rate of 7 is seeded before each test on top of the shared base
 * data.
 */
package kd.fi.er.formplugin.entryimport.datahandle;

import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.FORM;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.notices;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest;

/** Job D7: importing account rows into the daily reimbursement bill. */
class AccountEntryImportDataHandlerTest {

    @BeforeEach
    void start() {
        ErExpenseBaseEditTest.seedBase();
        Host.seed("bd_exrate", Map.of("cur", 2L, "orgcur", 1L, "excval", new BigDecimal("7")));
    }

    /**
     * Builds one import row keyed by field name with payer type er_payeer; an empty currency
     * number leaves the currency to the bill, as the first test expects.
     */
    private static Map<String, String> row(String payername, String amount, String currencyNumber) {
        Map<String, String> row = new HashMap<>(Map.of("payertype", "er_payeer", "payername", payername, "orireceiveamount", amount));
        row.put("accountcurrency.number", currencyNumber);
        return row;
    }

    @Test
    void rowsGetCurrencyRateAndPayeeResolved() {
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        Map<String, String> first = row("U10", "500", "");
        first.put("payeraccount", "6222000011112222");
        // The new bill already holds its default account row, so two imported rows give three, at
        // indexes 1 and 2. Row 1 has no currency number and takes currency 1 at rate 1 (500 gives
        // 500.00); row 2 names USD and takes rate 7 (100 × 7 = 700.00). Payer number U10 resolves
        // to payee 50 and its name.
        assertTrue(Host.importEntry(view, "accountentry", List.of(first, row("U10", "100", "USD"))));
        assertEquals(3, model.getEntryRowCount("accountentry"));
        assertEquals(50L, pk(model, "payer", 1));
        assertEquals("张三", model.getValue("payername", 1));
        assertEquals(1L, pk(model, "accountcurrency", 1));
        assertEquals(new BigDecimal("500.00"), model.getValue("receiveamount", 1));
        assertEquals(2L, pk(model, "accountcurrency", 2));
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) model.getValue("accexchangerate", 2)));
        assertEquals(new BigDecimal("700.00"), model.getValue("receiveamount", 2));

        // a supplier payer is taken with its name
        Host.seed("bd_supplier", Map.of("id", 70L, "number", "S70", "name", "样例商贸", "enable", "1"));
        Map<String, String> supplier = row("S70", "30", "");
        supplier.put("payertype", "bd_supplier");
        // With payer type bd_supplier the number is looked up among suppliers, and the row lands
        // at index 3 with the supplier's name.
        assertTrue(Host.importEntry(view, "accountentry", List.of(supplier)));
        assertEquals(70L, pk(model, "supplier", 3));
        assertEquals("样例商贸", model.getValue("payername", 3));
    }

    @Test
    void unknownOrDisabledPayerRefusesTheImport() {
        Host.seed("bos_user", Map.of("id", 12L, "number", "U12", "name", "王五", "enable", "0"));
        FormView view = Host.openNew(FORM, "er");
        // One unknown payer refuses the whole batch even with a valid row before it, and a
        // disabled user is refused too; only the default row remains and each failure leaves one
        // notice, in order.
        assertFalse(Host.importEntry(view, "accountentry", List.of(row("U10", "5", ""), row("U99", "10", ""))));
        assertFalse(Host.importEntry(view, "accountentry", List.of(row("U12", "10", ""))));
        assertEquals(1, view.getModel().getEntryRowCount("accountentry"));
        assertEquals(List.of("收款人不存在", "收款人U12已禁用。"), notices(view));
    }
}
