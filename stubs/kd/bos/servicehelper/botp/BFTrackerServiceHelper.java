/*
 * Platform stand-in: the business-flow tracker. Links are the link rows (<entry>_lk) that stored
 * target bills keep: a row whose _stableid is a table of the source entity and whose _sbillid is a
 * source bill links that target bill to it.
 */
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class BFTrackerServiceHelper {
    /** The stored bills linked to the given source bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Set<Long> tables = new HashSet<>();
        for (String key : EntityMetadataCache.getDataEntityType(entityNumber).getAllEntities().keySet()) {
            tables.add(TableDefine.tableIdOf(entityNumber, key));
        }
        Set<Object> ids = new HashSet<>();
        for (Long id : billIds) {
            ids.add(Values.pk(id));
        }
        Map<String, HashSet<Long>> out = new HashMap<>();
        for (String entity : Store.entities()) {
            for (DynamicObject bill : Store.list(entity)) {
                if (linked(bill, tables, ids)) {
                    out.computeIfAbsent(bill.getDataEntityType().getName(), k -> new HashSet<>()).add(Values.toLong(bill.getPkValue()));
                }
            }
        }
        return out;
    }

    private static boolean linked(DynamicObject obj, Set<Long> tables, Set<Object> ids) {
        for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                if (e.getKey().endsWith("_lk")) {
                    if (tables.contains(Values.toLong(row.get(e.getKey() + "_stableid"))) && ids.contains(Values.pk(row.get(e.getKey() + "_sbillid")))) {
                        return true;
                    }
                } else if (linked(row, tables, ids)) {
                    return true;
                }
            }
        }
        return false;
    }
}
