/*
 * Platform stand-in internals: the one in-memory data store behind the save, load, query and
 * delete services. Objects are kept by entity name and pk; callers get copies.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private Store() {
    }

    public static synchronized void clear() {
        DATA.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Saves a copy of the object (new pks assigned to it and its rows) and returns its pk. */
    public static synchronized Object save(DynamicObject obj) {
        Object pk = Values.pk(obj.getPkValue());
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            pk = newId();
            obj.set("id", pk);
        }
        assignRowIds(obj);
        table(obj.getDataEntityType().getName()).put(pk, copy(obj));
        return pk;
    }

    private static void assignRowIds(DynamicObject obj) {
        for (Object v : obj.rawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.containsProperty("fbasedataid")) {
                        continue;
                    }
                    Object id = Values.pk(row.getPkValue());
                    if (id == null || Long.valueOf(0L).equals(id)) {
                        row.set("id", newId());
                    }
                    assignRowIds(row);
                }
            }
        }
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject obj = table(entity).get(Values.pk(pk));
        return obj == null ? null : copy(obj);
    }

    /** A base-data reference by pk: the stored object, or one that holds only the pk. */
    public static DynamicObject reference(String entity, Object pk) {
        DynamicObject obj = load(entity, pk);
        if (obj == null) {
            obj = new DynamicObject(new DynamicObjectType(entity));
            obj.set("id", Values.pk(pk));
        }
        return obj;
    }

    /** The stored objects of an entity, as stored (read-only use). */
    public static synchronized List<DynamicObject> list(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /** The names of the entities that have stored objects. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(DATA.keySet());
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(Values.pk(pk)) != null;
    }

    /** A copy of everything stored, for a transaction to go back to. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        DATA.forEach((entity, rows) -> {
            Map<Object, DynamicObject> rowsCopy = new LinkedHashMap<>();
            rows.forEach((pk, obj) -> rowsCopy.put(pk, copy(obj)));
            copy.put(entity, rowsCopy);
        });
        return copy;
    }

    /** Puts back what a snapshot holds (a rolled-back transaction). */
    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        DATA.clear();
        DATA.putAll(snapshot);
    }

    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    rowsCopy.add(copy(row));
                }
                v = rowsCopy;
            }
            copy.set(e.getKey(), v);
        }
        return copy;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        FormMeta meta = FormMeta.find(entity);
        String name = meta == null ? entity : meta.getEntityType().getName();
        return DATA.computeIfAbsent(name.toLowerCase(), k -> new LinkedHashMap<>());
    }
}
