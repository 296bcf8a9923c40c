/*
 * Sends records of an entity, or a bare mapping call, to the supplier whose er_bizinfo number is
 * given, through TripSupplierServer.call, and then applies the answer. Pulled rows are upserted
 * for that supplier, and a user sync stamps the matching org rows of the supplier record.
 * getFieldMapResult unpacks an answer into data and errorMsg; showTripBookView combines both calls
 * to open the sign-on url of the first enabled supplier. The remaining helpers read a trip request
 * bill into plain maps and format or parse dates.
 */
package kd.fi.er.business.trip.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import tripsupplier.TripSupplierServer;

/**
 * 商旅集成公共方法：按映射编码调用服务商接口。
 */
public class TripCommonUtil {

    /** 服务商记录 */
    private static final String SERVER_ENTITY = "er_bizinfo";

    /** 按组织同步人员的参数 */
    private static final String ORG_PARAM = "entryentity.dpt.id";

    /**
     * Calls the supplier whose record has the given number, with that record's appsecurity.
     * With an entity, the records selected by params ("modifytime" from that time on, other keys
     * equal) are sent, or dataEntities when given; with porttype "pull" the supplier's rows are
     * fetched instead and saved as records of the entity for this supplier. A successful user
     * sync stamps the synced org rows of the supplier record; a refused one throws the supplier's
     * message. Returns the supplier's answer.
     */
    public static Object invoke(String number, String entity, DynamicObject[] dataEntities, String mappingCode, Map<String, Object> params) {
        // With no record for the number, the call still goes out with a null appsecurity, but
        // nothing is saved afterwards because both follow-up branches need server.
        DynamicObject server = loadServer(number);
        // Pull mode reverses the direction: nothing is loaded or sent, and the rows of the answer
        // are saved instead.
        boolean pull = "pull".equals(params.get("porttype"));
        JSONObject body = new JSONObject();
        body.put("entity", entity);
        body.put("params", params);
        // Rows are built only for a push with an entity. Without dataEntities, params doubles as
        // the query filter: {entryentity.dpt.id: 7, modifytime: t} loads users of org 7 whose
        // modifytime is at or after t.
        if (entity != null && !pull) {
            body.put("rows", toRows(dataEntities != null ? dataEntities : BusinessDataServiceHelper.load(entity, "id,number,name", filters(params))));
        }
        // The mapping code defaults to the entity name, so a bos_user call with no mapping code
        // uses "bos_user".
        JSONObject response = TripSupplierServer.call(number, server == null ? null : server.getString("appsecurity"),
                mappingCode != null ? mappingCode : entity, body);
        JSONObject data = response.getJSONObject("data");
        // Only user syncs treat missing data as failure. Other calls return the answer and leave
        // the check to callers, for example through getFieldMapResult.
        if (data == null && "bos_user".equals(entity)) {
            throw new KDBizException(response.getString("errorMsg"));
        }
        // The branches exclude each other, so a pull never stamps org rows, even for bos_user.
        if (data != null && server != null && pull) {
            savePulled(entity, server, data.getJSONArray("rows"));
        } else if (data != null && server != null && "bos_user".equals(entity) && params.get(ORG_PARAM) != null) {
            for (DynamicObject row : server.getDynamicObjectCollection("entryentity")) {
                // The org value in params is compared by equals with each row's org pk, so it must
                // be of the same boxed type as that pk to match.
                if (params.get(ORG_PARAM).equals(ErCommonUtils.getPk(row.get("org")))) {
                    // Every matching row gets the same timestamp. The record is saved once
                    // afterwards, even when no row matched.
                    row.set("lastsyncstamp", new Date());
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{server});
        }
        return response;
    }

    /** The supplier's answer as {"data": JSONObject or null, "errorMsg": String or null}. */
    public static Map<String, Object> getFieldMapResult(Object result) {
        // A null result still yields both keys with null values, so callers can read get("data")
        // directly. A result that is not a JSONObject throws ClassCastException.
        JSONObject response = (JSONObject) result;
        Map<String, Object> map = new HashMap<>(4);
        map.put("data", response == null ? null : response.getJSONObject("data"));
        map.put("errorMsg", response == null ? null : response.getString("errorMsg"));
        return map;
    }

    /**
     * 出差申请单的出差信息（预订用）：单号、是否借款、申请人、公司和各行程的出发地、目的地、日期
     */
    public static Map<String, Object> getBusinessSectionInfo(Long reqBillId) {
        DynamicObject reqBill = BusinessDataServiceHelper.loadSingle(reqBillId, "er_tripreqbill");
        // A missing bill yields null rather than an empty map.
        if (reqBill == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("reqbillid", reqBillId);
        info.put("billno", reqBill.getString("billno"));
        info.put("isloan", reqBill.getBoolean("isloan"));
        info.put("applier", ErCommonUtils.getPk(reqBill.get("applier")));
        info.put("company", ErCommonUtils.getPk(reqBill.get("company")));
        List<Map<String, Object>> trips = new ArrayList<>();
        // One map per trip row, in row order. from and to are the pks of the referenced objects,
        // and the dates stay as Date.
        for (DynamicObject trip : reqBill.getDynamicObjectCollection("tripentry")) {
            Map<String, Object> section = new HashMap<>();
            section.put("from", ErCommonUtils.getPk(trip.get("from")));
            section.put("to", ErCommonUtils.getPk(trip.get("to")));
            section.put("startdate", trip.getDate("startdate"));
            section.put("enddate", trip.getDate("enddate"));
            trips.add(section);
        }
        info.put("trips", trips);
        return info;
    }

    /**
     * 打开预订页面：启用的商旅服务商单点登录地址，带上出差申请单的出差信息；没有可用的服务商时提示
     */
    public static void showTripBookView(IFormView view, Long reqBillId, Map<String, Object> sectionInfo, String pluginName) {
        // Only enabled records qualify; when several do, the first in the loaded array is used.
        DynamicObject[] servers = BusinessDataServiceHelper.load(SERVER_ENTITY, "id,number", new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
        if (servers.length == 0) {
            view.showTipNotification(ResManager.loadKDString("没有启用的商旅服务商，不能预订。", "TripCommonUtil_0", "fi-er-business"));
            return;
        }
        // Copied into a new map, and null sectionInfo gives an empty one.
        Map<String, Object> params = new HashMap<>(sectionInfo == null ? new HashMap<>() : sectionInfo);
        // The entity is null here, so invoke loads and saves nothing, and only the url of the
        // authLogin answer is used.
        JSONObject data = (JSONObject) getFieldMapResult(invoke(servers[0].getString("number"), null, null, "authLogin", params)).get("data");
        if (data == null || data.getString("url") == null) {
            view.showTipNotification(ResManager.loadKDString("商旅服务商登录失败，请检查服务商配置。", "TripCommonUtil_1", "fi-er-business"));
            return;
        }
        view.openUrl(data.getString("url"));
    }

    private static DynamicObject loadServer(String number) {
        // Loads entryentity with the record so invoke can stamp its org rows and save it back.
        DynamicObject[] servers = BusinessDataServiceHelper.load(SERVER_ENTITY, "id,number,appsecurity,entryentity",
                new QFilter[]{new QFilter("number", "=", number)});
        return servers.length == 0 ? null : servers[0];
    }

    private static QFilter[] filters(Map<String, Object> params) {
        List<QFilter> filters = new ArrayList<>();
        // Each key becomes one condition: "modifytime" uses >= (changed since), and any other key
        // uses =. An empty map gives an empty filter array.
        params.forEach((key, value) -> filters.add(new QFilter(key, "modifytime".equals(key) ? ">=" : "=", value)));
        return filters.toArray(new QFilter[0]);
    }

    private static JSONArray toRows(DynamicObject[] dataEntities) {
        JSONArray rows = new JSONArray();
        for (DynamicObject obj : dataEntities) {
            JSONObject row = new JSONObject();
            row.put("id", obj.getPkValue());
            row.put("number", obj.getString("number"));
            row.put("name", obj.getString("name"));
            rows.add(row);
        }
        return rows;
    }

    /** Saves the pulled rows as records of the entity for this supplier, matched by number. */
    private static void savePulled(String entity, DynamicObject server, JSONArray rows) {
        List<DynamicObject> saved = new ArrayList<>();
        // A null rows array saves an empty array, that is, nothing.
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // One query per row. A record with this supplier and number is updated, otherwise a
            // new one is created, so repeating a pull updates earlier records instead of adding
            // more.
            DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id,number,name,server", new QFilter[]{
                new QFilter("server", "=", server.getPkValue()), new QFilter("number", "=", row.getString("number"))});
            DynamicObject obj = found.length > 0 ? found[0] : BusinessDataServiceHelper.newDynamicObject(entity);
            obj.set("server", server.getPkValue());
            obj.set("number", row.getString("number"));
            obj.set("name", row.getString("name"));
            saved.add(obj);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
    }

    /** 日期格式化为 yyyy-MM-dd */
    public static String DateToStr(Date date) {
        // A new formatter per call, so concurrent callers share no SimpleDateFormat state. A null
        // date throws.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** 按格式解析日期，不合格式时为 null */
    public static Date strToDate(String text, String pattern) {
        try {
            // parse reads from the start of the text and may ignore trailing characters. Only
            // ParseException is caught, so a null text or a bad pattern still throws.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
