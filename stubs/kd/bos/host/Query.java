/*
 * Platform stand-in internals: evaluates QFilters on stored objects and builds the flat rows of
 * QueryServiceHelper ("a, b.c as d"; one row per matching row of the entry that the select names).
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Stored objects of an entity that match all filters (null filters are skipped). */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject obj : Store.list(entity)) {
            if (matches(obj, filters, null, null)) {
                out.add(obj);
            }
        }
        return out;
    }

    public static DynamicObjectCollection rows(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        String entry = null;
        for (String f : select.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            String path = parts[0].trim();
            fields.add(new String[]{path, parts.length > 1 ? parts[1].trim() : path});
        }
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (DynamicObject obj : Store.list(entity)) {
            if (entry == null) {
                entry = entryOf(obj, fields);
            }
            List<DynamicObject> bound = new ArrayList<>();
            if (entry != null && obj.get(entry) instanceof DynamicObjectCollection) {
                bound.addAll((DynamicObjectCollection) obj.get(entry));
            }
            if (bound.isEmpty()) {
                bound.add(null);
            }
            for (DynamicObject row : bound) {
                if (!matches(obj, filters, entry, row)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject(new DynamicObjectType(entity));
                for (String[] f : fields) {
                    List<Object> vals = valuesAt(obj, f[0], entry, row);
                    flat.set(f[1], vals.isEmpty() ? null : plain(vals.get(0)));
                }
                out.add(flat);
            }
        }
        sort(out, orderBy);
        while (top > 0 && out.size() > top) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    private static String entryOf(DynamicObject obj, List<String[]> fields) {
        for (String[] f : fields) {
            int dot = f[0].indexOf('.');
            String head = dot > 0 ? f[0].substring(0, dot) : f[0];
            if (obj.getDataEntityType().getProperty(head) instanceof EntryProp
                    || (dot > 0 && obj.rawValues().get(head.toLowerCase()) instanceof DynamicObjectCollection)) {
                return head;
            }
        }
        return null;
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? Values.pk(v) : v;
    }

    private static void sort(DynamicObjectCollection rows, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<DynamicObject> c = (a, b) -> {
                Object x = a.get(p[0]);
                Object y = b.get(p[0]);
                int r = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Values.compare(x, y);
                return desc ? -r : r;
            };
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters, String entry, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(obj, f, entry, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject obj, QFilter f, String entry, DynamicObject row) {
        boolean result = test(obj, f, entry, row);
        for (Object[] link : f.getChain()) {
            boolean next = matches(obj, (QFilter) link[1], entry, row);
            result = "and".equals(link[0]) ? result && next : result || next;
        }
        return result;
    }

    private static boolean test(DynamicObject obj, QFilter f, String entry, DynamicObject row) {
        if ("1".equals(f.getProperty()) && "=".equals(f.getCP())) {
            return Values.same(1, f.getValue());
        }
        List<Object> vals = valuesAt(obj, f.getProperty(), entry, row);
        if (vals.isEmpty()) {
            vals.add(null);
        }
        for (Object v : vals) {
            if (test(v, f.getCP(), f.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Object v, String cp, Object value) {
        if (v == null && value instanceof Number && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
            v = 0L; // the platform stores an empty reference as 0
        }
        switch (cp) {
            case "=":
                return Values.same(v, value);
            case "!=":
            case "<>":
                return !Values.same(v, value);
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "in":
                return in(v, value);
            case "not in":
                return !in(v, value);
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            case "like":
            case "ftlike":
                return v != null && like(v.toString(), value == null ? "" : value.toString(), "ftlike".equals(cp));
            default:
                throw new UnsupportedOperationException("filter operator " + cp);
        }
    }

    private static boolean in(Object v, Object value) {
        for (Object item : Values.asList(value)) {
            if (Values.same(v, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String text, String pattern, boolean contains) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        String regex = contains ? ".*" + re + ".*" : re.toString();
        return Pattern.compile(regex, Pattern.DOTALL).matcher(text).matches();
    }

    /** All values at a dotted path, through base data, entries and multi-basedata rows. */
    public static List<Object> valuesAt(DynamicObject obj, String path, String entry, DynamicObject row) {
        String[] segs = path.split("\\.");
        List<Object> current = new ArrayList<>();
        int start = 0;
        if (entry != null && segs.length > 1 && segs[0].equalsIgnoreCase(entry)) {
            current.add(row);
            start = 1;
        } else {
            current.add(obj);
        }
        for (int i = start; i < segs.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o instanceof DynamicObject) {
                    DynamicObject d = (DynamicObject) o;
                    if (d.containsProperty("fbasedataid") && !segs[i].toLowerCase().startsWith("fbasedataid")) {
                        d = d.getDynamicObject("fbasedataid");
                        if (d == null) {
                            continue;
                        }
                    }
                    Object v = d.get(segs[i]);
                    if (v instanceof DynamicObjectCollection) {
                        next.addAll((DynamicObjectCollection) v);
                    } else {
                        next.add(v);
                    }
                } else if (o != null && "id".equalsIgnoreCase(segs[i])) {
                    next.add(o);
                }
            }
            current = next;
        }
        List<Object> out = new ArrayList<>();
        for (Object o : current) {
            out.add(o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid_id")
                    ? ((DynamicObject) o).get("fbasedataid_id") : o);
        }
        return out;
    }
}
