/*
 * Tests the payee form as the platform opens it in different apps: defaults on new records, org
 * assignment, payer and outside-payer syncing, locks, save checks and F7 filters. start builds an
 * org tree (group 100, company 110 with department 200, company 300), three users and one
 * currency. config writes switches into er_stdconfig, and parameter writes app "em" parameters for
 * company 110. pk and notices read the values the checks compare.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageTypes;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Jobs B4-B7: the payee form as the platform opens it with PayeeEdit. */
class PayeeEditTest {
    private static final String FORM = "er_payeer";

    @BeforeEach
    void start() {
        // The tests treat 10 as the current user and 200 as the context org.
        Host.start(10L, 200L);
        Host.seed("bos_org", Map.of("id", 100L, "name", "集团", "iscompany", true));
        Host.seed("bos_org", Map.of("id", 110L, "name", "华南公司", "parent", 100L, "iscompany", true, "isaccounting", true));
        Host.seed("bos_org", Map.of("id", 200L, "name", "华南销售部", "parent", 110L));
        Host.seed("bos_org", Map.of("id", 300L, "name", "华北公司", "parent", 100L, "iscompany", true));
        // User 10's department 200 lies under company 110, which is why new payees default to 110.
        Host.seed("bos_user", Map.of("id", 10L, "name", "张三", "entryentity", List.of(Map.of("dpt", 200L, "ispartjob", false))));
        Host.seed("bos_user", Map.of("id", 11L, "name", "李四", "entryentity", List.of(Map.of("dpt", 200L))));
        Host.seed("bos_user", Map.of("id", 13L, "name", "王五", "entryentity", List.of(Map.of("dpt", 300L))));
        Host.seed("bd_currency", Map.of("id", 1L, "name", "人民币"));
    }

    private static void config(String key, String value) {
        Host.seed("er_stdconfig", Map.of("key", key, "value", value));
    }

    private static void parameter(String name, String value) {
        Host.seed("bos_sysparameter", Map.of("appid", "em", "org", 110L, "name", name, "value", value));
    }

    /**
     * Primary key of a base-data field, or null when the field is empty.
     */
    private static Object pk(IDataModel model, String field) {
        DynamicObject value = (DynamicObject) model.getValue(field);
        return value == null ? null : value.getPkValue();
    }

    /**
     * All notification texts in the order they were raised.
     */
    private static List<String> notices(FormView view) {
        return view.getNotifications().stream().map(n -> n[1]).collect(Collectors.toList());
    }

    @Test
    void newPayeeDefaultsToTheCurrentEmployee() {
        config("xkModeType", "true");
        IDataModel model = Host.openNew(FORM, "er").getModel();
        assertEquals(10L, model.getValue("creator_id"));
        assertEquals(110L, pk(model, "createorg"));
        assertEquals(110L, pk(model, "useorg"));
        assertEquals(10L, pk(model, "payer"));
        assertEquals("张三", model.getValue("outpayer"));
        // The payer defaults to the current user, whose name fills both the outside payer and the
        // account name.
        assertEquals("张三", model.getValue("payeraccountname"));
    }

    @Test
    void useOrgIsWrittenOnlyInXkModeAndFallsBackToTheRoot() {
        // Without xkModeType, useorg is not written at all.
        assertNull(Host.openNew(FORM, "er").getModel().getValue("useorg"));

        config("xkModeType", "true");
        Host.seed("bos_user", Map.of("id", 20L, "name", "赵六", "entryentity", List.of(Map.of("dpt", 300L))));
        kd.bos.context.RequestContext.get().setUserId("20");
        IDataModel model = Host.openNew(FORM, "er").getModel();
        assertEquals(300L, pk(model, "createorg"));
        // For user 20 in company 300, the creating org is 300, while useorg falls back to the root
        // 100.
        assertEquals(100L, pk(model, "useorg"));
    }

    @Test
    void userWithoutOrgGetsTheContextOrg() {
        Host.seed("bos_user", Map.of("id", 21L, "name", "孙七"));
        kd.bos.context.RequestContext.get().setUserId("21");
        // A user without department entries gets the context org 200 as the creating org.
        assertEquals(200L, pk(Host.openNew(FORM, "er").getModel(), "createorg"));
    }

    @Test
    void parentListCacheOverridesOrgsAndSegregationKeepsOutsiders() {
        config("xkModeType", "true");
        config("payeerDataSegregation", "true");
        FormView list = Host.openNew("er_payeer_list", "em");
        list.getPageCache().put("payeecreateorg", "300");
        // Org ids put in the list page cache override the creating and using org of a payee opened
        // from that list.
        list.getPageCache().put("payeeuseorg", "300");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(FORM);
        parameter.setAppId("em");
        list.showForm(parameter);
        IDataModel model = Host.lastShown(list).getModel();
        assertEquals(300L, pk(model, "createorg"));
        assertEquals(300L, pk(model, "useorg"));
        assertNull(model.getValue("payer"));
        // With segregation on, the current user belongs to company 110, not 300, so no payer is
        // filled.
        assertNull(model.getValue("outpayer"));
    }

    @Test
    void copyResetsTheCreatingOrgToTheUsersCompany() {
        DynamicObject other = Host.seed(FORM, Map.of("creator", 13L, "createorg", 300L, "payer", 13L, "outpayer", "王五"));
        IDataModel model = Host.copy(FORM, other.getPkValue(), "er").getModel();
        assertEquals(110L, pk(model, "createorg"));
        // The copy resets the creating org to the current user's company 110 but keeps the copied
        // outside payer.
        assertEquals("王五", model.getValue("outpayer"));
    }

    @Test
    void payerAndOutpayerFollowEachOther() {
        FormView view = Host.openNew(FORM, "er");
        IDataModel model = view.getModel();
        Host.setValue(view, "payer", 11L);
        assertEquals("李四", model.getValue("outpayer"));
        // Choosing a payer copies that user's name into the outside payer and the account name.
        assertEquals("李四", model.getValue("payeraccountname"));

        Host.setValue(view, "isemployee", false);
        assertNull(model.getValue("payer"));
        assertEquals("", model.getValue("outpayer"));
        assertEquals("", model.getValue("payeraccountname"));
        // Turning employee off clears the payer and both names to empty strings and keeps payer
        // enabled.
        assertEquals(Boolean.TRUE, view.getControlState("payer", "enable"));
        Host.setValue(view, "outpayer", "供应商甲");
        assertEquals("供应商甲", model.getValue("payeraccountname"));
        Host.setValue(view, "payeraccount", "6222 0000\t1111");
        // Spaces and tabs are stripped from the account number.
        assertEquals("622200001111", model.getValue("payeraccount"));

        Host.setValue(view, "isemployee", true);
        assertEquals(10L, pk(model, "payer"));
        assertEquals("张三", model.getValue("outpayer"));
        assertEquals("", model.getValue("payeraccountname"));
        // Turning employee back on restores the current user and name, while the account name
        // stays empty.
        assertEquals(Boolean.TRUE, view.getControlState("outpayer", "enable"));
    }

    @Test
    void personalAccountParameterLocksThePayerForEmployeeApps() {
        parameter("ispersonalaccount", "1");
        FormView view = Host.openNew(FORM, "exp");
        assertEquals(Boolean.FALSE, view.getControlState("payer", "enable"));
        // With the personal-account parameter in the exp app, payer and outside payer are locked
        // while employee is on and unlocked when it is off.
        assertEquals(Boolean.FALSE, view.getControlState("outpayer", "enable"));
        Host.setValue(view, "isemployee", false);
        assertEquals(Boolean.TRUE, view.getControlState("payer", "enable"));
        Host.setValue(view, "isemployee", true);
        assertEquals(Boolean.FALSE, view.getControlState("payer", "enable"));

        // In the er app the parameter sets no enable state.
        assertNull(Host.openNew(FORM, "er").getControlState("payer", "enable"));
    }

    @Test
    void bindMarksTheFullAppAndWarnsWithoutCreatingOrg() {
        FormView full = Host.openNew(FORM, "er");
        assertTrue((Boolean) full.getModel().getValue("fullapp"));
        // Opening in the full er app sets fullapp without marking the data changed.
        assertFalse(full.getModel().getDataChanged());

        DynamicObject orphan = Host.seed(FORM, Map.of("creator", 10L, "payer", 10L, "outpayer", "张三"));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(FORM);
        parameter.setPkId(orphan.getPkValue());
        parameter.setAppId("exp");
        parameter.setStatus(OperationStatus.VIEW);
        FormView view = FormView.open(parameter, null);
        assertEquals(Boolean.FALSE, view.getControlState("btnsave", "visible"));
        Object[] message = view.getMessages().get(0);
        assertEquals("收款信息无对应创建组织（行政组织），请联系管理员设置。", message[0]);
        // A payee with no creating org, viewed from exp, hides save and raises a permission
        // message.
        assertEquals(MessageTypes.Permission, message[1]);
    }

    @Test
    void saveStoresAValidPayee() {
        FormView view = Host.openNew(FORM, "er");
        Host.setValue(view, "payeraccount", "6222 1111");
        assertTrue(Host.operate(view, "save").isSuccess());
        DynamicObject saved = QueryServiceHelper.queryOne(FORM, "payer,payeraccount,createorg",
                new QFilter[]{new QFilter("id", "=", view.getModel().getDataEntity().getPkValue())});
        assertEquals(10L, saved.get("payer"));
        assertEquals("62221111", saved.get("payeraccount"));
        // The saved record keeps payer 10, the cleaned account and creating org 110.
        assertEquals(110L, saved.get("createorg"));
    }

    @Test
    void saveIsRefusedForMissingCurrencyUsersOrPayeeName() {
        parameter("isgetaccountcurrency", "1");
        FormView view = Host.openNew(FORM, "er");
        Host.setValue(view, "isshare", true);
        Host.setValue(view, "isemployee", false);
        assertFalse(Host.operate(view, "save").isSuccess());
        assertEquals(List.of("收款分录是否取账户币种值为是，请输入“币种”。", "收款信息若打开“授权使用”开关，则需指定使用人。", "请填写收款人。"),
                notices(view));

        Host.setValue(view, "currency", 1L);
        Host.setValue(view, "userid", new Long[]{11L});
        Host.setValue(view, "outpayer", "供应商甲");
        // Filling each of the three fields lets the save pass.
        assertTrue(Host.operate(view, "save").isSuccess());
    }

    @Test
    void employeeWithoutPayerIsSavedAsTheCurrentUser() {
        FormView view = Host.openNew(FORM, "er");
        Host.setValue(view, "payer", null);
        assertTrue(Host.operate(view, "save").isSuccess());
        // An employee payee saved without a payer gets the current user 10.
        assertEquals(10L, pk(view.getModel(), "payer"));
    }

    @Test
    void secondDefaultAccountOfAnotherPayerIsRefused() {
        Host.seed(FORM, Map.of("creator", 11L, "createorg", 110L, "payer", 11L, "outpayer", "李四", "isdefault", true));
        FormView view = Host.openNew(FORM, "er");
        Host.setValue(view, "payer", 11L);
        Host.setValue(view, "isdefault", true);
        assertFalse(Host.operate(view, "save").isSuccess());
        // Payer 11 already has a default account, so a second default is refused.
        assertEquals(List.of("收款人已存在默认收款信息，无法再设置。"), notices(view));

        Host.setValue(view, "payer", 10L);
        // Payer 10 has no default account, so the save passes.
        assertTrue(Host.operate(view, "save").isSuccess());
    }

    @Test
    void onlyTheCreatorOrPayerMayEditInTheFullApp() {
        DynamicObject other = Host.seed(FORM, Map.of("creator", 11L, "createorg", 110L, "payer", 13L, "outpayer", "王五"));
        FormView view = Host.open(FORM, other.getPkValue(), "er");
        assertFalse(Host.operate(view, "save").isSuccess());
        // In the er app, user 10 is neither the creator (11) nor the payer (13) of this record, so
        // the save is refused.
        assertEquals(List.of("只有本人或本人维护的账号才能进行修改。"), notices(view));

        // The exp app does not apply this check.
        assertTrue(Host.operate(Host.open(FORM, other.getPkValue(), "exp"), "save").isSuccess());
    }

    @Test
    void payerF7IsLimitedToTheCreatingOrgWhenSegregated() {
        config("payeerDataSegregation", "true");
        FormView view = Host.openNew(FORM, "er");
        ListShowParameter f7 = Host.openF7(view, "payer", 0);
        assertEquals("bos_user", f7.getBillFormId());
        assertEquals(110L, (Long) f7.getCustomParam("initRootOrgId"));
        assertEquals(110L, (Long) f7.getCustomParam("initOrgId"));
        assertEquals(Boolean.TRUE, f7.getCustomParam("isIncludeAllSub"));
        List<Object> users = QueryServiceHelper.query("bos_user", "id",
                new QFilter[]{f7.getListFilterParameter().getFilter()}).stream().map(u -> u.get("id")).collect(Collectors.toList());
        // The filter limits the users to company 110 and its subordinate orgs, so users 10 and 11
        // from department 200 are returned and user 13 from company 300 is not.
        assertEquals(List.of(10L, 11L), users);
        assertEquals(Host.lastShown(view).getFormShowParameter(), f7);
    }

    @Test
    void payerF7IsOpenWithoutSegregationAndUserF7NeverFiltered() {
        FormView view = Host.openNew(FORM, "er");
        assertNull(Host.openF7(view, "payer", 0).getListFilterParameter().getFilter());
        config("payeerDataSegregation", "true");
        // Without segregation the payer F7 has no filter, and the userid F7 stays unfiltered even
        // with segregation on.
        assertNull(Host.openF7(view, "userid", 0).getListFilterParameter().getFilter());
    }
}
