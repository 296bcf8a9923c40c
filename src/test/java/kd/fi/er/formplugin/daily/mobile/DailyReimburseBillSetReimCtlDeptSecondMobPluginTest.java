/*
 * Tests the reimburser picker on the mobile expense detail page of a bill that allows several
 * reimbursers. Setup gives each org a pattern and master id and places four users in departments.
 * Each test sets a company scope parameter, opens the detail page and the reimburser F7, and runs
 * that F7's filters against bos_user to see which users it offers. One test also confirms a pick
 * and checks that the row takes the user and the user's department.
 */
package kd.fi.er.formplugin.daily.mobile;

import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.parameter;
import static kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEditTest;

/** Job M5: the reimburser of an expense row picked on the mobile detail page. */
public class DailyReimburseBillSetReimCtlDeptSecondMobPluginTest {

    /**
     * Orgs carry their master id and pattern (companies "1", dept 210 "2", other depts "3"); dept
     * 205 sits under 200. Users: 10 in 200, 11 in 310, 13 in 210, 14 in 205.
     */
    @BeforeEach
    void start() {
        ErExpenseBaseEditTest.seedBase();
        Host.seed("bos_org", Map.of("id", 205L, "number", "HN0101", "name", "华南销售一组", "parent", 200L));
        for (long id : new long[]{100L, 110L, 200L, 205L, 210L, 300L, 310L}) {
            // Each org is reloaded, given a new pattern object and its own id as master id, then
            // saved back.
            DynamicObject org = BusinessDataServiceHelper.loadSingle(id, "bos_org");
            DynamicObject pattern = BusinessDataServiceHelper.newDynamicObject("bos_orgpattern");
            pattern.set("patterntype", org.getBoolean("iscompany") ? "1" : id == 210L ? "2" : "3");
            org.set("orgpattern", pattern);
            org.set("masterid", id);
            kd.bos.host.Store.save(org);
        }
        user(10L, "张三", 200L);
        user(11L, "李四", 310L);
        user(13L, "赵六", 210L);
        user(14L, "钱七", 205L);
    }

    /**
     * Seeds an enabled user whose single post row points at the loaded dept object.
     */
    static void user(long id, String name, long dept) {
        Host.seed("bos_user", Map.of("id", id, "number", "U" + id, "name", name, "enable", "1",
                "entryentity", List.of(Map.of("dpt", BusinessDataServiceHelper.loadSingle(dept, "bos_org")))));
    }

    /** The detail page of a new expense row on a multi-reimburser bill of user 10. */
    static FormView detailPage() {
        // A new bill for user 10. Turning on several reimbursers before tapping add makes the
        // detail page carry a reimburser field.
        FormView bill = Host.openNew("er_dailyreimbursebill_mob", "er");
        Host.setValue(bill, "ismultireimburser", true);
        Host.click(bill, "btn_expense_add");
        return Host.lastShown(bill);
    }

    /**
     * Queries bos_user ids with the F7's list filters, ordered by id, so expected lists are
     * written in ascending order.
     */
    static List<Object> usersInRange(ListShowParameter f7) {
        return QueryServiceHelper.query("bos_user", "id", f7.getListFilterParameter().getQFilters().toArray(new QFilter[0]), "id")
                .stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    @Test
    void pickedReimburserAndPostApplyToTheRow() {
        // Both parameters are written for company 110, user 10's company.
        parameter(110L, "multireimandcostdept", "1");
        parameter(110L, "multireimburserscope", "1");
        FormView detail = detailPage();
        assertEquals(110L, pk(detail.getModel(), "company", -1));
        assertEquals(Boolean.TRUE, detail.getControlState("reimburser", "visible"));
        ListShowParameter f7 = Host.openF7(detail, "reimburser", -1);
        // Users in depts 200, 210 and 205 are offered; user 11 in 310 is not.
        assertEquals(List.of(10L, 13L, 14L), usersInRange(f7));
        assertEquals("mobmultiReimburser", f7.getCloseCallBack().getActionId());

        // The list is selected by the pk of user 14's first post row, not by the user id.
        DynamicObject post = BusinessDataServiceHelper.loadSingle(14L, "bos_user").getDynamicObjectCollection("entryentity").get(0);
        ListView list = (ListView) Host.lastShown(detail);
        Host.selectListRows(list, "entryentity", post.getPkValue());
        Host.confirmList(list);
        assertEquals(14L, pk(detail.getModel(), "reimburser", -1));
        // With multireimandcostdept on, the row's cost dept follows the picked post's dept, 205.
        assertEquals(205L, pk(detail.getModel(), "entrycostdept", -1));
    }

    @ParameterizedTest
    @CsvSource({"0, 10", "1, 10 13 14", "2, 10 11 13 14", "3, 10", "4, 10 14"})
    void reimburserRangeFollowsTheCompanyScope(String scope, String users) {
        parameter(110L, "multireimburserscope", scope);
        ListShowParameter f7 = Host.openF7(detailPage(), "reimburser", -1);
        assertEquals(Arrays.stream(users.split(" ")).map(Long::valueOf).collect(Collectors.toList()), usersInRange(f7));
        // Only multireimburserscope is set here, and then the F7 has no close callback.
        assertNull(f7.getCloseCallBack());
    }
}
