/*
 * Platform stand-in: raw statements on the database, run against the in-memory store. It runs
 * the statement form that the application's SQL uses, DELETE FROM <table> WHERE FID IN (<ids>),
 * and refuses any other. Tables are named in the metadata of the entities: "table" and "tables"
 * of a form's file store its header, "table" of an entry that entry (see FormMeta). Deleting from
 * a header table removes the records with those pks; deleting from an entry table removes those
 * records' rows of the entry. A table that no stored entity names holds none of the store's rows.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;

public final class DB {
    private static final Pattern DELETE_BY_FID = Pattern.compile(
            "\\s*DELETE\\s+FROM\\s+([A-Za-z0-9_.]+)\\s+WHERE\\s+FID\\s+IN\\s*\\(([^)]*)\\)\\s*", Pattern.CASE_INSENSITIVE);

    private DB() {
    }

    /** Runs the statement; returns the number of rows it deleted (header records or entry rows). */
    public static int execute(DBRoute route, String sql) {
        Matcher m = DELETE_BY_FID.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("statement not supported: " + sql);
        }
        String table = m.group(1).toUpperCase();
        List<Long> ids = new ArrayList<>();
        for (String id : m.group(2).split(",")) {
            String text = id.trim();
            // "IN (null)" is valid SQL that matches no row
            if (!text.isEmpty() && !"null".equalsIgnoreCase(text)) {
                ids.add(Long.valueOf(text));
            }
        }
        int count = 0;
        for (String entity : Store.entities()) {
            FormMeta meta = FormMeta.find(entity);
            String entry = meta == null ? null : meta.getTableEntry(table);
            if (entry == null) {
                continue;
            }
            for (Long id : ids) {
                if (entry.isEmpty()) {
                    count += Store.delete(entity, id) ? 1 : 0;
                    continue;
                }
                DynamicObject record = Store.load(entity, id);
                if (record != null) {
                    count += record.getDynamicObjectCollection(entry).size();
                    record.getDynamicObjectCollection(entry).clear();
                    Store.save(record);
                }
            }
        }
        return count;
    }
}
