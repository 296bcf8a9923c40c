/*
 * Tests the supplier business-info form end to end through the platform host: the form opens on a
 * seeded record, toolbar clicks run its handlers, and the checks read the model, notices,
 * messages, the stored record and what the simulated supplier server received. setUp starts the
 * host before each test and seeds the shared fixtures: request context ids, an org tree, users
 * with department and modify time, and five bill entity objects. openSupplier seeds a record and
 * opens it. lastNotice, userIds and orgRows read or build the values the checks compare. The tests
 * cover secret masking and encryption on save, apply-bill-type entry rules, per-row user sync,
 * navigation and the supplier-side calls.
 */
package kd.fi.er.formplugin.trip.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.er.business.trip.supplier.meituan.utils.EncryptUtil;
import tripsupplier.TripSupplierServer;

class ErBizInfoEditTest {
    /**
     * Entity id used both to seed records and to open and reload them, so opened and stored
     * records always refer to the same form.
     */
    private static final String FORM = "er_bizinfo";

    @BeforeEach
    void setUp() {
        Host.start(1L, 100L);
        // These two ids are what newRecordDefaultsDailyAndBindsTenant expects a new record to copy
        // into tenantid and accountid.
        RequestContext.get().setTenantId("tenant1");
        RequestContext.get().setAccountId("acct1");
        // Org 100 is the root, with children 200 and 300. The sync tests pick entry rows by these
        // org ids, and the apply-type rebuild expects the root 100 as its org.
        Host.seed("bos_org", Map.of("id", 100L, "name", "集团"));
        Host.seed("bos_org", Map.of("id", 200L, "name", "华东", "parent", 100L));
        Host.seed("bos_org", Map.of("id", 300L, "name", "华南", "parent", 100L));
        // Users 10 and 11 sit in org 200, with user 10 modified after the stamp that orgRows gives
        // org 200 and user 11 before it. User 12 sits in 300 and user 13 in department 400, which
        // is not a seeded org, so neither org row ever sends user 13.
        Host.seed("bos_user", Map.of("id", 10L, "name", "张三", "modifytime", "2026-12-09 12:00:00", "entryentity", List.of(Map.of("dpt", 200L))));
        Host.seed("bos_user", Map.of("id", 11L, "name", "李四", "modifytime", "2026-11-01 12:00:00", "entryentity", List.of(Map.of("dpt", 200L))));
        Host.seed("bos_user", Map.of("id", 12L, "name", "王五", "modifytime", "2026-11-01 12:00:00", "entryentity", List.of(Map.of("dpt", 300L))));
        Host.seed("bos_user", Map.of("id", 13L, "name", "赵六", "modifytime", "2026-12-15 12:00:00", "entryentity", List.of(Map.of("dpt", 400L))));
        // The apply-bill-type counts later on rest on these five entity objects: a new apply-type
        // row holds all five, and a rebuild for type "2" holds four.
        for (String bill : List.of("er_dailyvehiclebill", "er_tripreqbill", "er_dailyapplybill", "er_mealapplication_bill", "er_tripreqbill_inter")) {
            Host.seed("bos_entityobject", Map.of("id", bill, "name", bill));
        }
    }

    /**
     * The values are copied into a HashMap because Map.of is immutable. putIfAbsent lets a test
     * override enable or appsecurity, while every record still defaults to enabled with a stored
     * secret that the masking checks can compare against.
     */
    private static FormView openSupplier(String number, Map<String, Object> values) {
        Map<String, Object> record = new HashMap<>(values);
        record.put("number", number);
        record.putIfAbsent("enable", true);
        record.putIfAbsent("appsecurity", "s3cret");
        // Seeds first and then opens by the seeded primary key in the "er" app, so each test works
        // on a stored record rather than a new one.
        return Host.open(FORM, Host.seed(FORM, record).getPkValue(), "er");
    }

    /**
     * Row 0 is org 200 with a sync stamp and row 1 is org 300 with none; the difference decides
     * which users a sync sends.
     */
    private static List<Map<String, Object>> orgRows() {
        return List.of(Map.of("org", 200L, "lastsyncstamp", "2026-12-10 10:00:00"), Map.of("org", 300L));
    }

    /**
     * Each notification is an array whose index 1 is the text. Returns null when nothing was
     * notified, so a contains check on the result would throw instead of failing.
     */
    private static String lastNotice(FormView view) {
        List<String[]> n = view.getNotifications();
        return n.isEmpty() ? null : n.get(n.size() - 1)[1];
    }

    private static List<Object> userIds(String supplier) {
        // Ids of the users the simulated supplier received, in the order it holds them.
        return TripSupplierServer.users(supplier).stream().map(u -> u.get("id")).collect(Collectors.toList());
    }

    @Test
    void newRecordDefaultsDailyAndBindsTenant() {
        FormView view = Host.openNew(FORM, "er");
        assertEquals("1", view.getModel().getValue("daily"));
        assertEquals("tenant1", view.getModel().getValue("tenantid"));
        assertEquals("acct1", view.getModel().getValue("accountid"));
        // The defaults are set without marking the data changed, so a fresh record does not count
        // as edited.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void secretIsMaskedOnLoadAndKeptOnSave() {
        FormView view = openSupplier("GAODE", Map.of("syncapplybilltype", "1"));
        // On load the form shows a mask instead of the stored secret.
        assertEquals("••••••", view.getModel().getValue("appsecurity"));
        Host.setValue(view, "name", "高德");
        // Saving after an unrelated edit must write back the stored secret and not the mask shown
        // in the field.
        Host.clickToolbar(view, "tbmain", "bar_save");
        DynamicObject saved = Store.load(FORM, view.getModel().getDataEntity().getPkValue());
        assertEquals("s3cret", saved.getString("appsecurity"));
        assertEquals("高德", saved.getString("name"));
    }

    @Test
    void meituanPrivateKeyIsEncryptedOnceOnSave() throws Exception {
        // The AES key sits under this config key; the check below decrypts with the same key.
        Host.seed("er_stdconfig", Map.of("key", "meiTuanSecretKey", "value", "k1"));
        FormView view = openSupplier("MEITUAN", Map.of());
        Host.clickToolbar(view, "tbmain", "meituan_encodeprivatekey");
        Host.setValue(Host.lastShown(view), "privatekey", "plain-key");
        // Confirming the dialog copies the plain key into reservedfield3 in the model only; it is
        // not encrypted until the save.
        Host.click(Host.lastShown(view), "btnok");
        assertEquals("plain-key", view.getModel().getValue("reservedfield3"));
        Host.clickToolbar(view, "tbmain", "bar_save");
        String encrypted = Store.load(FORM, view.getModel().getDataEntity().getPkValue()).getString("reservedfield3");
        assertNotEquals("plain-key", encrypted);
        // The first save stores the AES-encrypted value, which decrypts back to the plain key with
        // k1.
        assertEquals("plain-key", EncryptUtil.aesDecrypt(encrypted, "k1"));
        Host.clickToolbar(view, "tbmain", "bar_save");
        // A second save leaves the already-encrypted value as it is, so it is not encrypted twice.
        assertEquals(encrypted, view.getModel().getValue("reservedfield3"));
        Host.setValue(view, "reservedfield3", null);
        Host.clickToolbar(view, "tbmain", "bar_save");
        // A cleared field is saved as null and is not encrypted.
        assertNull(Store.load(FORM, view.getModel().getDataEntity().getPkValue()).get("reservedfield3"));
    }

    @Test
    void saveRefusedForMissingOrRepeatedApplyBillTypes() {
        FormView view = openSupplier("TONGCHENG", Map.of("syncapplybilltype", "3"));
        Host.clickToolbar(view, "tbmain", "bar_save");
        // With apply type "3" the apply-bill-type entry is required, so saving an empty entry is
        // refused, and the secret stays masked afterwards.
        assertTrue(lastNotice(view).contains("分录为空"));
        assertEquals("••••••", view.getModel().getValue("appsecurity"));

        int first = Host.addRow(view, "applybilltypeentity");
        Host.setValue(view, "applybillorg", new Long[]{200L}, first);
        int second = Host.addRow(view, "applybilltypeentity");
        Host.setValue(view, "applybillorg", new Long[]{200L, 300L}, second);
        Host.setValue(view, "applybilltype", new String[]{"er_tripreqbill"}, second);
        Host.clickToolbar(view, "tbmain", "bar_save");
        // Both rows include org 200, so this save is refused with the notice about the same org
        // choosing the same bill type.
        assertTrue(lastNotice(view).contains("相同“组织”选择了相同"));

        Host.setValue(view, "applybilltype", new String[]{"er_dailyapplybill"}, second);
        Host.clickToolbar(view, "tbmain", "bar_save");
        // After the second row's type changes the save goes through, which the stored secret
        // shows.
        assertEquals("s3cret", Store.load(FORM, view.getModel().getDataEntity().getPkValue()).getString("appsecurity"));
    }

    @Test
    void userSyncPerRowSendsUsersChangedSinceTheStampAndStampsTheRows() {
        // The server is opened with the same secret the record holds, so authentication passes.
        TripSupplierServer.open("GAODE", "s3cret");
        FormView view = openSupplier("GAODE", Map.of("entryentity", orgRows()));
        Host.selectRows(view, "entryentity", 0, 1);
        Host.clickToolbar(view, "advcontoolbarap", "syncuserbydept");
        assertEquals("同步完成。", lastNotice(view));
        // Row 0 (org 200, stamped) sends only user 10, because user 11 was modified before the
        // stamp. Row 1 (org 300, no stamp) sends user 12. That gives the list [10, 12].
        assertEquals(List.of(10L, 12L), userIds("GAODE"));
        // A successful sync stamps the rows, including row 1, which had no stamp before.
        assertNotNull(view.getModel().getValue("lastsyncstamp", 1));
        assertEquals("••••••", view.getModel().getValue("appsecurity"));
    }

    @Test
    void userSyncThroughTheTripServiceSkipsDisabledRows() {
        // The server is opened with a secret that differs from the record's, so the first sync
        // fails authentication.
        TripSupplierServer.open("DIDI", "other");
        FormView view = openSupplier("DIDI", Map.of("syncapplybilltype", "1", "entryentity", List.of(Map.of("org", 200L), Map.of("org", 300L))));
        Host.selectRows(view, "entryentity", 1);
        Host.clickToolbar(view, "advcontoolbarap", "rowdisable");
        // rowdisable sets entrystatus "0" and rowusable sets it back to "1"; the row is disabled
        // again before the save.
        assertEquals("0", view.getModel().getValue("entrystatus", 1));
        Host.clickToolbar(view, "advcontoolbarap", "rowusable");
        assertEquals("1", view.getModel().getValue("entrystatus", 1));
        Host.clickToolbar(view, "advcontoolbarap", "rowdisable");
        Host.clickToolbar(view, "tbmain", "bar_save");
        Host.selectRows(view, "entryentity", 0, 1);
        Host.clickToolbar(view, "advcontoolbarap", "syncuserbydept");
        assertEquals("authentication failed: DIDI", lastNotice(view));
        // The failed sync left the stored stamp of row 0 empty.
        assertNull(Store.list(FORM).get(0).getDynamicObjectCollection("entryentity").get(0).get("lastsyncstamp"));
        TripSupplierServer.open("DIDI", "s3cret");
        Host.clickToolbar(view, "advcontoolbarap", "syncuserbydept");
        assertEquals("同步完成。", lastNotice(view));
        // With matching secrets the sync sends the whole of org 200 (users 10 and 11, because row
        // 0 has no stamp). The disabled row 1 is skipped even though it is selected.
        assertEquals(List.of(10L, 11L), userIds("DIDI"));
    }

    @Test
    void userSyncChecksComeBeforeAnyCall() {
        TripSupplierServer.open("GAODE", "s3cret");
        // Row 0 is valid, row 1 has no org, and row 2 is disabled. Each check below fires before
        // the server is called.
        FormView view = openSupplier("GAODE", Map.of("entryentity", List.of(Map.of("org", 200L), Map.of("entrystatus", "1"), Map.of("org", 300L, "entrystatus", "0"))));
        Host.clickToolbar(view, "advcontoolbarap", "syncuserbydept");
        // With no selected row the sync asks for one row.
        assertEquals("请选择一条数据。", lastNotice(view));
        Host.selectRows(view, "entryentity", 1);
        Host.clickToolbar(view, "advcontoolbarap", "syncuserbydept");
        // A selected row without an org is refused as having an empty sync org.
        assertEquals("同步组织为空。", lastNotice(view));
        Host.selectRows(view, "entryentity", 2);
        Host.clickToolbar(view, "advcontoolbarap", "syncuserbydept");
        // A selected disabled row is refused.
        assertEquals("所选数据行已禁用，不能同步人员。", lastNotice(view));
        Host.selectRows(view, "entryentity", 0);
        Host.setValue(view, "name", "changed");
        Host.clickToolbar(view, "advcontoolbarap", "syncuserbydept");
        // An unsaved change must be saved before a sync.
        assertEquals("请先保存单据。", lastNotice(view));
        Host.setValue(view, "enable", false);
        Host.clickToolbar(view, "advcontoolbarap", "syncuserbydept");
        // A disabled supplier is refused, even though the record still holds unsaved changes.
        assertTrue(lastNotice(view).contains("已禁用"));
        // None of the refused attempts reached the server.
        assertTrue(TripSupplierServer.users("GAODE").isEmpty());

        Host.selectRows(view, "entryentity", 1);
        Host.clickToolbar(view, "advcontoolbarap", "rowdisable");
        // Disabling a row without an org is refused too, and the notice counts rows from 1, so row
        // index 1 is reported as row 2.
        assertTrue(lastNotice(view).startsWith("第2行的组织为空"));
    }

    @Test
    void leavingApplyTypeThreeAsksAndCancelPutsItBack() {
        // Starts on apply type "3" with one apply-bill-type row.
        FormView view = openSupplier("ALI", Map.of("syncapplybilltype", "3",
                "applybilltypeentity", List.of(Map.of("bookproducts", "1"))));
        Host.setValue(view, "syncapplybilltype", "1");
        Host.answer(view, MessageBoxResult.Cancel);
        // Leaving type "3" asks first. Cancel puts "3" back, keeps the row and leaves the data
        // unchanged.
        assertEquals("3", view.getModel().getValue("syncapplybilltype"));
        assertEquals(1, view.getModel().getEntryRowCount("applybilltypeentity"));
        assertFalse(view.getModel().getDataChanged());

        Host.setValue(view, "syncapplybilltype", "2");
        Host.answer(view, MessageBoxResult.Yes);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("applybilltypeentity");
        assertEquals(1, rows.size());
        // Confirming with Yes rebuilds the entry for type "2" as one row for the root org 100,
        // with four bill types, all products "1,2,3,4,5,6" and the selection checkbox column
        // turned off.
        assertEquals(100L, rows.get(0).getDynamicObjectCollection("applybillorg").get(0).getLong("fbasedataid_id"));
        assertEquals(4, rows.get(0).getDynamicObjectCollection("applybilltype").size());
        assertEquals("1,2,3,4,5,6", rows.get(0).getString("bookproducts"));
        assertEquals(false, view.getControlState("applybilltypeentity", "selchexkbox"));
    }

    @Test
    void otherApplyTypeChangesRebuildAtOnce() {
        FormView view = openSupplier("ALI", Map.of("syncapplybilltype", "1"));
        // Type "1" hides advconap1.
        assertEquals(false, view.getControlState("advconap1", "visible"));
        Host.setValue(view, "syncapplybilltype", "2");
        // Moving from "1" to "2" rebuilds at once without a question and shows advconap1 with one
        // row.
        assertTrue(view.getMessages().isEmpty());
        assertEquals(true, view.getControlState("advconap1", "visible"));
        assertEquals(1, view.getModel().getEntryRowCount("applybilltypeentity"));
        Host.setValue(view, "syncapplybilltype", "3");
        // Moving from "2" to "3" also asks nothing; only leaving "3" does. The entry is left empty
        // with the checkbox column turned on.
        assertEquals(0, view.getModel().getEntryRowCount("applybilltypeentity"));
        assertEquals(true, view.getControlState("applybilltypeentity", "selchexkbox"));
        Host.setValue(view, "authroziedcontent_tag", "x");
        // Setting the tag field fills authroziedcontent with the "parameters entered" text.
        assertEquals("已录入参数。", view.getModel().getValue("authroziedcontent"));
    }

    @Test
    void applyTypeChangeFromBlankRebuildsToo() {
        FormView view = openSupplier("ALI", Map.of("syncapplybilltype", ""));
        // A blank starting type is treated as a change too, so "2" still builds its single row.
        Host.setValue(view, "syncapplybilltype", "2");
        assertEquals(true, view.getControlState("advconap1", "visible"));
        assertEquals(1, view.getModel().getEntryRowCount("applybilltypeentity"));
        Host.setValue(view, "syncapplybilltype", "3");
        Host.setValue(view, "syncapplybilltype", "");
        // Leaving "3" for blank asks, and Yes empties the entry.
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals(0, view.getModel().getEntryRowCount("applybilltypeentity"));
    }

    @Test
    void addedRowsGetDefaultsAndSyncedRowsCannotBeDeleted() throws Exception {
        // The header people-sync stamp is the default for new org rows, and the one existing row
        // already has its own stamp.
        FormView view = openSupplier("GAODE", Map.of("lastsyncpeopletamp", "2026-12-01 08:00:00",
                "entryentity", List.of(Map.of("org", 200L, "lastsyncstamp", "2026-12-10 10:00:00"))));
        int row = Host.addRow(view, "entryentity");
        // A new row copies the header stamp, as a Date parsed in the same pattern.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 08:00:00"), view.getModel().getValue("lastsyncstamp", row));
        Host.deleteRow(view, "entryentity", 0);
        // Deleting a stamped row is refused with the org name in the notice, and the row count
        // stays at 2.
        assertEquals("[华东]组织人员已进行过同步，不能删除。", lastNotice(view));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        Host.deleteRow(view, "entryentity", row);
        // The new row has never been synced, so it can be deleted.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));

        int typeRow = Host.addRow(view, "applybilltypeentity");
        // A new apply-bill-type row starts with all five seeded bill entity objects.
        assertEquals(5, view.getModel().getEntryRowEntity("applybilltypeentity", typeRow).getDynamicObjectCollection("applybilltype").size());
    }

    @Test
    void navigationOpensRelatedFormsAndLists() {
        FormView view = openSupplier("XIECHENG", Map.of("accountuphold", "company"));
        // The account-setting button opens the setting seeded for this supplier's number and
        // passes that number as the server parameter.
        Object setting = Host.seed("er_corpaccountsetting", Map.of("server", "XIECHENG")).getPkValue();
        Host.clickToolbar(view, "tbmain", "bar_accountsetting");
        FormView shown = Host.lastShown(view);
        assertEquals(setting, shown.getModel().getDataEntity().getPkValue());
        assertEquals("XIECHENG", shown.getFormShowParameter().getCustomParam("server"));

        Host.clickToolbar(view, "tbmain", "viewcarregulation");
        ListShowParameter list = (ListShowParameter) Host.lastShown(view).getFormShowParameter();
        assertEquals("er_trip_carregulation", list.getBillFormId());
        // The car-regulation list is filtered on server.number.
        assertEquals("server.number", list.getListFilterParameter().getFilter().getProperty());

        ListShowParameter f7 = Host.openF7(view, "accountentity", -1);
        assertEquals("01", f7.getCustomParam("orgFuncId"));
        // The account F7 passes orgFuncId "01" and exactly one QFilter.
        assertEquals(1, f7.getListFilterParameter().getQFilters().size());
    }

    @Test
    void supplierCallsFetchFromTheSupplier() {
        TripSupplierServer.open("DIDI", "s3cret");
        // The server holds one car rule, which the refresh should copy.
        TripSupplierServer.addCarRule("DIDI", "R1", "加班用车");
        FormView view = openSupplier("DIDI", Map.of());
        Host.clickToolbar(view, "tbmain", "refreshcarregulation");
        assertEquals("更新完成。", lastNotice(view));
        DynamicObject rule = Store.list("er_trip_carregulation").get(0);
        assertEquals("R1", rule.getString("number"));
        // The refresh creates an er_trip_carregulation record numbered R1 and links it to the DIDI
        // supplier record.
        assertEquals("DIDI", rule.getDynamicObject("server").getString("number"));
        Host.seed("er_trip_carregulation", Map.of("number", "R2", "server", Host.seed(FORM, Map.of("number", "GAODE")).getPkValue()));
        Host.clickToolbar(view, "tbmain", "viewcarregulation");
        // R2 belongs to another supplier record, so the list shows only R1, which proves the list
        // is filtered per supplier.
        assertEquals(List.of(rule.getPkValue()), ((ListView) Host.lastShown(view)).getListRows(null).stream().map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList()));

        Host.clickToolbar(view, "tbmain", "authorization");
        // Authorization opens the supplier's single sign-on address with a corp parameter.
        assertTrue(view.getOpenedUrls().get(0).startsWith("http://localhost:8080/tripsupplier/sso?corp="));
        Host.clickToolbar(view, "tbmain", "getcompanyid");
        // The corp value in the opened address equals reservedfield1, which getcompanyid fills.
        assertTrue(view.getOpenedUrls().get(0).contains("corp=" + view.getModel().getValue("reservedfield1") + "&"));
        Host.clickToolbar(view, "tbmain", "syncaccountorg");
        // The account-org sync sends three orgs to the server, as many as setUp seeds.
        assertEquals(3, TripSupplierServer.orgs("DIDI").size());

        TripSupplierServer.open("DIDI", "other");
        Host.clickToolbar(view, "tbmain", "authorization");
        assertEquals("企业授权单点登录失败，请检查服务商配置。", lastNotice(view));
        // With a mismatched secret, authorization reports the failure and opens no further
        // address.
        assertEquals(1, view.getOpenedUrls().size());
    }

    @Test
    void approvalConfigIsSyncedOnceForARegisteredCompany() {
        TripSupplierServer.open("ALIQIYEMA", "s3cret");
        FormView view = openSupplier("ALIQIYEMA", Map.of());
        Host.clickToolbar(view, "qymcon", "qymconfig");
        // Without an orationid the company counts as unregistered, so the config sync is refused.
        assertEquals("企业码未注册，无法同步申请单配置。", lastNotice(view));
        Host.setValue(view, "orationid", "ORA1");
        Host.clickToolbar(view, "qymcon", "qymconfig");
        String configId = (String) view.getModel().getValue("reservedfield4");
        // Once registered, the sync stores the returned config id in reservedfield4.
        assertTrue(configId.startsWith("cfg"));
        Host.clickToolbar(view, "qymcon", "qymconfig");
        // A stored config id blocks a second sync.
        assertEquals("申请单配置已同步，无需再次同步。", lastNotice(view));
        Host.setValue(view, "reservedfield4", "");
        Host.clickToolbar(view, "qymcon", "qymconfig");
        // After the id is cleared, the sync runs again, and its first message names the config id
        // that already exists on the server.
        assertTrue(((String) view.getMessages().get(0)[0]).contains(configId));
        Host.clickToolbar(view, "tbmain", "registerinvite");
        // A present orationid makes a second registration be refused.
        assertEquals("企业码已注册，请勿重复注册。", lastNotice(view));
        TripSupplierServer.open("ALIQIYEMA", "other");
        Host.clickToolbar(view, "qymcon", "qymconfig");
        assertEquals("authentication failed: ALIQIYEMA", view.getMessages().get(1)[0]);
        // A failed authentication shows up as the second message and adds no notice, so the last
        // notice is still the registration refusal.
        assertEquals("企业码已注册，请勿重复注册。", lastNotice(view));
    }
}
