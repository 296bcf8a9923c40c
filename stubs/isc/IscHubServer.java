/*
 * Stand-in for the integration hub (the integration cloud that copies records from outside systems
 * into this one). One small in-process replacement: it holds the hub's settings, the import scheme
 * set up for each entity here, and each scheme's source records in the outside system. The
 * application reaches it only through its own client class kd.fi.er.business.isc.IscHelper, which
 * writes the records a scheme brings.
 */
package isc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class IscHubServer {
    private static final Map<String, String> SCHEMES = new ConcurrentHashMap<>();
    private static final Map<String, List<JSONObject>> RECORDS = new ConcurrentHashMap<>();

    private IscHubServer() {
    }

    /** The hub sets up an import scheme that fills the entity; the scheme starts with no source records. */
    public static void addScheme(String entity, String scheme) {
        SCHEMES.put(entity, scheme);
        RECORDS.put(scheme, new ArrayList<>());
    }

    /** The outside system holds a record (field name to value) for the scheme. */
    public static void addRecord(String scheme, Map<String, Object> record) {
        RECORDS.get(scheme).add(new JSONObject(record));
    }

    /** The import scheme set up for the entity, or null. */
    public static String schemeOf(String entity) {
        return SCHEMES.get(entity);
    }

    /** Runs a scheme: the records it brings from the outside system. */
    public static JSONArray fetch(String scheme) throws IOException {
        List<JSONObject> records = scheme == null ? null : RECORDS.get(scheme);
        if (records == null) {
            throw new IOException("integration scheme not found: " + scheme);
        }
        return new JSONArray(new ArrayList<>(records));
    }
}
