/*
 * Platform stand-in: a data entity keyed by property name (names match ignoring case). Typed
 * getters coerce, "x_id" gives the pk of base data "x", dotted paths go through base data.
 * Values of declared properties are coerced on set (see kd.bos.host.Values).
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Values;

/**
 * Stores values under lower-cased names; declared properties are coerced and defaulted through
 * Values, while names the type does not declare are stored and read as given.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return property(name) != null || values.containsKey(name.toLowerCase());
    }

    /** Raw values as stored, for the stand-in's store and copies. */
    public Map<String, Object> rawValues() {
        return Collections.unmodifiableMap(values);
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        DynamicProperty p = property(name);
        if (p != null) {
            Object d = Values.defaultOf(p, this);
            // A default collection is kept, so later reads and edits share the same list.
            if (d instanceof Collection) {
                values.put(key, d);
            }
            return d;
        }
        if (key.endsWith("_id")) {
            String base = key.substring(0, key.length() - 3);
            if (property(base) != null || values.containsKey(base)) {
                return Values.pk(get(base));
            }
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head != null && !(head instanceof Collection) && "id".equalsIgnoreCase(rest)) {
                return head;
            }
        }
        // A name that matches nothing gives null here.
        return null;
    }

    /** The value at a position: a query row's values are in the order of its select list. */
    public Object get(int index) {
        // Position follows the order in which values were first stored, so a declared property
        // never read or set is not counted.
        return new java.util.ArrayList<>(values.values()).get(index);
    }

    public void set(String name, Object value) {
        DynamicProperty p = property(name);
        String key = name.toLowerCase();
        if (p == null && key.endsWith("_id")) {
            DynamicProperty base = property(key.substring(0, key.length() - 3));
            if (base instanceof BasedataProp) {
                set(base.getName(), value);
                return;
            }
        }
        values.put(key, p == null ? value : Values.coerce(p, value, this));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0 : v.intValue();
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null && property(name) == null) {
            // An undeclared name gets a new empty collection with no item type, stored so later
            // reads return it.
            DynamicObjectCollection rows = new DynamicObjectCollection(null, this);
            values.put(name.toLowerCase(), rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    private DynamicProperty property(String name) {
        IDataEntityProperty p = type.getProperty(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** A text value (or the name of a property) as a text in the current language, or null. */
    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
