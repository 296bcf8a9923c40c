/*
 * Stand-in for the travel suppliers' servers (the travel platforms that users and orgs are synced
 * to, and that car rules, the single sign-on url, the company id and the approval config come
 * from). One small in-process replacement: it holds each supplier's account for this tenant and
 * does the work on local data. The application reaches it only through call(), from its own
 * client class kd.fi.er.business.trip.util.TripCommonUtil. The sign-on url starts with the
 * system property "tripsupplier.url" (default http://localhost:8080/tripsupplier/).
 */
package tripsupplier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class TripSupplierServer {
    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(1000);

    private static final class Account {
        private final String secret;
        private final String companyId = "corp" + SEQ.incrementAndGet();
        private final Map<Object, JSONObject> users = new LinkedHashMap<>();
        private final Map<Object, JSONObject> orgs = new LinkedHashMap<>();
        private final List<JSONObject> carRules = new ArrayList<>();
        private String configId;

        private Account(String secret) {
            this.secret = secret;
        }
    }

    private TripSupplierServer() {
    }

    /** The supplier opens an account for this tenant: requests must present the secret. */
    public static void open(String supplier, String secret) {
        ACCOUNTS.put(supplier, new Account(secret));
    }

    /** The supplier keeps a car rule for the account. */
    public static void addCarRule(String supplier, String number, String name) {
        JSONObject rule = new JSONObject();
        rule.put("number", number);
        rule.put("name", name);
        ACCOUNTS.get(supplier).carRules.add(rule);
    }

    /** The users the supplier holds for the account. */
    public static Collection<JSONObject> users(String supplier) {
        return ACCOUNTS.get(supplier).users.values();
    }

    /** The orgs the supplier holds for the account. */
    public static Collection<JSONObject> orgs(String supplier) {
        return ACCOUNTS.get(supplier).orgs.values();
    }

    /**
     * One request to a supplier: api is a mapping code or an entity; body holds "entity",
     * "params" and the "rows" sent. The answer is {"data": {...}} or {"errorMsg": "..."}.
     */
    public static JSONObject call(String supplier, String secret, String api, JSONObject body) {
        JSONObject response = new JSONObject();
        Account account = supplier == null ? null : ACCOUNTS.get(supplier);
        if (account == null || !account.secret.equals(secret)) {
            response.put("errorMsg", "authentication failed: " + supplier);
            return response;
        }
        JSONObject data = new JSONObject();
        String entity = body.getString("entity");
        if ("bos_user".equals(entity) || "bos_org".equals(entity)) {
            Map<Object, JSONObject> held = "bos_user".equals(entity) ? account.users : account.orgs;
            JSONArray rows = body.getJSONArray("rows");
            for (int i = 0; i < rows.size(); i++) {
                held.put(rows.getJSONObject(i).get("id"), rows.getJSONObject(i));
            }
            data.put("count", rows.size());
        } else if ("er_trip_carregulation".equals(entity)) {
            data.put("rows", new JSONArray(new ArrayList<>(account.carRules)));
        } else if ("authLogin".equals(api)) {
            data.put("url", System.getProperty("tripsupplier.url", "http://localhost:8080/tripsupplier/")
                    + "sso?corp=" + account.companyId + "&token=" + UUID.randomUUID());
        } else if ("getCompanyId".equals(api)) {
            data.put("companyId", account.companyId);
        } else if ("ALIQYM_SyncConfig".equals(api)) {
            JSONObject config = new JSONObject();
            if (account.configId == null) {
                account.configId = "cfg" + SEQ.incrementAndGet();
                config.put("msg", "Success");
                config.put("config_id", account.configId);
            } else {
                config.put("msg", "Business Failed");
                config.put("sub_msg", "approval config exists: " + account.configId);
            }
            data.put("alipay_commerce_ec_approval_config_modify_response", config);
        } else {
            response.put("errorMsg", "unknown api: " + api);
            return response;
        }
        response.put("data", data);
        return response;
    }
}
