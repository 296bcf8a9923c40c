/*
 * Imports bills from the integration platform's scheme for the entity shown in a form or list.
 * When some of the fetched bill numbers already exist, and a confirmation is asked for, a yes/no
 * prompt is shown first. The prompt carries the scheme name as its custom value, so
 * importConfirmCallBack can fetch the records again. The form plugin must pass its
 * message-box-closed events to that method. Each record either updates the bill that has its
 * number or creates a new one, and all bills are saved in a single call.
 */
package kd.fi.er.business.isc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import isc.IscHubServer;

/**
 * 集成平台
 */
public class IscHelper {

    /** 覆盖导入确认 */
    private static final String IMPORT_CALLBACK = "isc_import";

    /** The value of an integration setting (isc_setting rows: name, value), or null when unset. */
    public static String getISCSettingValue(String name) {
        // Only the first matching row is read, so a name set more than once gives one of its
        // values.
        DynamicObject row = QueryServiceHelper.queryOne("isc_setting", "value", new QFilter[]{new QFilter("name", "=", name)});
        return row == null ? null : row.getString("value");
    }

    /**
     * 导入前检查：集成平台须为视图的实体配置导入方案。方案带来的单据（按单据编号）已存在时，confirm 为真则先询问
     * 是否覆盖导入；否则直接导入。
     */
    public static void checkExistBefore(IFormView view, boolean confirm) throws IOException {
        // A list view reports its entity through the list model; any other form uses its own
        // entity id.
        String entity = entityOf(view);
        String scheme = IscHubServer.schemeOf(entity);
        if (scheme == null) {
            view.showTipNotification(String.format(ResManager.loadKDString("集成平台未配置“%s”的导入方案。", "IscHelper_0", "fi-er-business"), entity));
            return;
        }
        JSONArray records = IscHubServer.fetch(scheme);
        List<String> billNos = records.stream().map(r -> ((JSONObject) r).getString("billno")).collect(Collectors.toList());
        // Only the bill numbers that already exist are queried; these are the ones named in the
        // prompt.
        List<String> existing = QueryServiceHelper.query(entity, "billno", new QFilter[]{new QFilter("billno", "in", billNos)})
                .stream().map(r -> r.getString("billno")).collect(Collectors.toList());
        // With confirm false, existing bills are overwritten without asking.
        if (existing.isEmpty() || !confirm) {
            importRecords(view, entity, records);
            return;
        }
        // Only the scheme name is kept for the callback, so the records are fetched again after
        // the answer.
        view.showConfirm(String.format(ResManager.loadKDString("以下单据已存在，是否覆盖导入：%s", "IscHelper_1", "fi-er-business"), String.join("、", existing)),
                "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(IMPORT_CALLBACK), null, scheme);
    }

    /** 覆盖导入确认：选“是”时按确认时的方案导入。 */
    public static void importConfirmCallBack(MessageBoxClosedEvent evt, IFormView view) throws IOException {
        // Other callbacks and a "No" answer do nothing.
        if (IMPORT_CALLBACK.equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            importRecords(view, entityOf(view), IscHubServer.fetch(evt.getCustomVaule()));
        }
    }

    /** Writes each record into the entity (over the one with its bill number, if any) as an integration bill (sbilltype "1"). */
    private static void importRecords(IFormView view, String entity, JSONArray records) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        List<DynamicObject> bills = new ArrayList<>();
        for (Object r : records) {
            JSONObject record = (JSONObject) r;
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(entity, new QFilter[]{new QFilter("billno", "=", record.getString("billno"))});
            if (bill == null) {
                bill = BusinessDataServiceHelper.newDynamicObject(entity);
            }
            for (String field : record.keySet()) {
                // The record's id is never copied, so an existing bill keeps its key. Fields the
                // entity's metadata does not define are dropped.
                if (!"id".equalsIgnoreCase(field) && type.getProperty(field) != null) {
                    bill.set(field, record.get(field));
                }
            }
            bill.set("sbilltype", "1");
            bills.add(bill);
        }
        // The count in the notice covers every record, both overwritten and newly created bills.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        view.showSuccessNotification(String.format(ResManager.loadKDString("已从集成平台导入%d张单据。", "IscHelper_2", "fi-er-business"), bills.size()));
    }

    private static String entityOf(IFormView view) {
        return view instanceof IListView ? ((IListView) view).getListModel().getEntityId() : view.getEntityId();
    }
}
