/*
 * Checks the account rows of the daily bill: the currency, company and rate a new row takes, how
 * choosing a payee brings its account, currency and rate and recomputes the local amount, and
 * which payees the payer F7 offers. The base data of ErExpenseBaseEditTest is seeded before each
 * test, and payeeIds runs the F7's filters as a query to see what the list would hold.
 */
package kd.fi.er.formplugin.daily.web;

import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.FORM;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.parameter;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Job D6: the account rows of the daily reimbursement bill (ReceiveEntryPlugin). */
class ReceiveEntryPluginTest {

    @BeforeEach
    void start() {
        ErExpenseBaseEditTest.seedBase();
    }

    /**
     * Reads an entry amount; most assertions use compareTo, so 7 and 7.0000 count as equal.
     */
    private static BigDecimal dec(IDataModel model, String field, int row) {
        return (BigDecimal) model.getValue(field, row);
    }

    /**
     * With isgetaccountcurrency on for company 110 the bill shows the account currency. A new row
     * takes currency 1, company 110 and rate 1. Payee 51 in USD brings the seeded rate 7, so 100
     * received gives 100 × 7 = 700.00. Payee 52 has no currency, which clears the row currency and
     * sets rate and local amount to zero. A user in org 400 gets no company, and then the flag is
     * false.
     */
    @Test
    void addedRowTakesBillCurrencyAndPayeeCurrencyBringsItsRate() {
        parameter(110L, "isgetaccountcurrency", "1");
        Host.seed("bd_exrate", Map.of("cur", 2L, "orgcur", 1L, "excval", new BigDecimal("7")));
        Host.seed("er_payeer", Map.of("id", 51L, "payer", 10L, "outpayer", "张三", "payeraccount", "US-0001", "enable", "1", "currency", 2L));
        Host.seed("er_payeer", Map.of("id", 52L, "payer", 10L, "outpayer", "张三", "payeraccount", "6222333", "enable", "1"));
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        assertEquals(Boolean.TRUE, model.getValue("iscurrency"));
        // Payee 52, seeded without a currency, is not among the listed payees.
        assertEquals(List.of(50L, 51L), payeeIds(view));

        int row = Host.addRow(view, "accountentry");
        assertEquals(1L, pk(model, "accountcurrency", row));
        assertEquals(110L, pk(model, "acccostcompany", row));
        assertEquals(0, BigDecimal.ONE.compareTo(dec(model, "accexchangerate", row)));

        Host.setValue(view, "payer", 51L, row);
        assertEquals(2L, pk(model, "accountcurrency", row));
        assertEquals(0, new BigDecimal("7").compareTo(dec(model, "accexchangerate", row)));
        Host.setValue(view, "orireceiveamount", new BigDecimal("100"), row);
        assertEquals(new BigDecimal("700.00"), dec(model, "receiveamount", row));

        Host.setValue(view, "payer", 52L, row);
        assertEquals("6222333", model.getValue("payeraccount", row));
        assertNull(model.getValue("accountcurrency", row));
        assertEquals(0, BigDecimal.ZERO.compareTo(dec(model, "accexchangerate", row)));
        assertEquals(0, BigDecimal.ZERO.compareTo(dec(model, "receiveamount", row)));

        Host.seed("bos_user", Map.of("id", 14L, "number", "U14", "name", "钱七", "enable", "1", "entryentity", List.of(Map.of("dpt", 400L))));
        kd.bos.context.RequestContext.get().setUserId("14");
        model = Host.openNew(FORM, "er").getModel();
        assertNull(model.getValue("company"));
        assertEquals(Boolean.FALSE, model.getValue("iscurrency"));
    }

    /**
     * Payee 53 belongs to user 11 and payee 55 is disabled, so both are left out; payee 54 belongs
     * to user 13 but is shared with user 10, so it is listed next to user 10's own payee 50.
     */
    @Test
    void payerF7ListsOwnAndSharedEnabledPayees() {
        Host.seed("bos_user", Map.of("id", 13L, "number", "U13", "name", "赵六", "enable", "1"));
        Host.seed("er_payeer", Map.of("id", 53L, "payer", 11L, "outpayer", "李四", "enable", "1"));
        Host.seed("er_payeer", Map.of("id", 54L, "payer", 13L, "outpayer", "赵六", "enable", "1", "isshare", true, "userid", new Long[]{10L}));
        Host.seed("er_payeer", Map.of("id", 55L, "payer", 10L, "outpayer", "张三", "enable", "0"));
        assertEquals(List.of(50L, 54L), payeeIds(Host.openNew(FORM, "er")));
    }

    /** The payees that the payer F7 of the first account row lists. */
    private static List<Object> payeeIds(FormView view) {
        // The F7's filters are run as a query on er_payeer, giving the ids the list would contain.
        ListShowParameter f7 = Host.openF7(view, "payer", 0);
        return QueryServiceHelper.query("er_payeer", "id",
                f7.getListFilterParameter().getQFilters().toArray(new QFilter[0])).stream().map(r -> r.get("id")).collect(Collectors.toList());
    }
}
