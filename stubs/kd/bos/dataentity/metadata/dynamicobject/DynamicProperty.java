/*
 * Platform stand-in: a declared property. Its kind (text, decimal, integer, long, boolean, date,
 * combo, basedata, mulbasedata, entry) decides how values are coerced and what the default is.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final Object defaultValue;
    private IDataEntityType parent;
    private String displayName;

    public DynamicProperty(String name, String kind, Object defaultValue) {
        this.name = name;
        this.kind = kind;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** The caption from the metadata, or the name when none is given. */
    public LocaleString getDisplayName() {
        return new LocaleString(displayName != null ? displayName : name);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The value of this property on a data entity (a row of a conversion's source rows, for example). */
    public Object getValue(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(name);
    }

    public void setValue(Object dataEntity, Object value) {
        ((kd.bos.dataentity.entity.DynamicObject) dataEntity).set(name, value);
    }
}
