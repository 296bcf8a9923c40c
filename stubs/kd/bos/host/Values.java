/*
 * Platform stand-in internals: how values are coerced, defaulted and compared, shared by
 * DynamicObject, the data model and the query engine.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;

public final class Values {
    private Values() {
    }

    public static Object defaultOf(DynamicProperty p, DynamicObject owner) {
        switch (p.getKind()) {
            case "entry":
                return new DynamicObjectCollection(((EntryProp) p).getItemType(), owner);
            case "mulbasedata":
                return new MulBasedataDynamicObjectCollection(new DynamicObjectType(p.getName()), owner);
            case "basedata":
                return null;
            default:
                return coerce(p, p.getDefaultValue(), owner);
        }
    }

    public static Object coerce(DynamicProperty p, Object v, DynamicObject owner) {
        switch (p.getKind()) {
            case "boolean":
                return toBoolean(v);
            case "decimal":
                return toDecimal(v);
            case "integer":
                return v == null || "".equals(v) ? 0 : toLong(v).intValue();
            case "long":
                return v == null || "".equals(v) ? 0L : toLong(v);
            case "date":
                return toDate(v);
            case "basedata":
                return toBasedata(((BasedataProp) p).getBaseEntityId(), v);
            case "mulbasedata":
                return toMulBasedata(p, v, owner);
            case "itemclass":
                return toItemClass((ItemClassProp) p, v, owner);
            case "entry":
                return v;
            default:
                if (v == null || v instanceof String) {
                    return v;
                }
                return v instanceof LocaleString ? v.toString() : String.valueOf(pk(v));
        }
    }

    private static Object toBasedata(String entity, Object v) {
        if (v instanceof DynamicObject) {
            return v;
        }
        Object pk = pk(v);
        if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk)) {
            return null;
        }
        return Store.reference(entity, pk);
    }

    /** A typed reference: the record of the entity that the owner's type field names (a bare pk while none is named). */
    private static Object toItemClass(ItemClassProp p, Object v, DynamicObject owner) {
        String entity = owner == null ? null : owner.getString(p.getTypePropName());
        if (entity != null && !entity.isEmpty() || v instanceof DynamicObject) {
            return toBasedata(entity, v);
        }
        Object pk = pk(v);
        if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk)) {
            return null;
        }
        DynamicObject bare = new DynamicObject(new DynamicObjectType(""));
        bare.set("id", pk);
        return bare;
    }

    private static Object toMulBasedata(DynamicProperty p, Object v, DynamicObject owner) {
        DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(new DynamicObjectType(p.getName()), owner);
        String entity = ((BasedataProp) p).getBaseEntityId();
        for (Object item : asList(v)) {
            Object ref = item;
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                ref = ((DynamicObject) item).get("fbasedataid");
            } else if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid_id")) {
                ref = ((DynamicObject) item).get("fbasedataid_id");
            }
            Object obj = toBasedata(entity, ref);
            if (obj != null) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", obj);
                row.set("fbasedataid_id", pk(obj));
            }
        }
        return rows;
    }

    /** The items of a collection or array value; a single value gives one item; null gives none. */
    public static List<Object> asList(Object v) {
        List<Object> out = new ArrayList<>();
        if (v == null) {
            return out;
        }
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v instanceof Object[]) {
            out.addAll(Arrays.asList((Object[]) v));
        } else if (v instanceof long[]) {
            for (long l : (long[]) v) {
                out.add(l);
            }
        } else if (v instanceof int[]) {
            for (int i : (int[]) v) {
                out.add((long) i);
            }
        } else {
            out.add(v);
        }
        return out;
    }

    /** A pk as the store keys it: numbers and numeric text become Long, an object gives its pk. */
    public static Object pk(Object v) {
        if (v instanceof DynamicObject) {
            return pk(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number && !(v instanceof BigDecimal && ((BigDecimal) v).scale() > 0)) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) v);
        }
        return v;
    }

    public static Long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return new BigDecimal(v.toString().trim());
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if ("".equals(v)) {
            return null;
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** Whether two values are the same for change detection and "=" filters. */
    public static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return Objects.equals(pks(a), pks(b));
        }
        Object x = normal(a);
        Object y = normal(b);
        if (x == null || y == null) {
            return x == y;
        }
        return compare(x, y) == 0;
    }

    private static List<Object> pks(Object v) {
        List<Object> out = new ArrayList<>();
        for (Object item : asList(v)) {
            out.add(item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid_id")
                    ? pk(((DynamicObject) item).get("fbasedataid_id")) : pk(item));
        }
        return out;
    }

    private static Object normal(Object v) {
        if (v instanceof DynamicObject) {
            return normal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Character || v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    /** Orders two non-null values: numbers by value, booleans against 1/0 text, else as text. */
    public static int compare(Object a, Object b) {
        a = normal(a);
        b = normal(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        BigDecimal da = number(a);
        BigDecimal db = number(b);
        if (da != null && db != null && (a instanceof Number || b instanceof Number)) {
            return da.compareTo(db);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
