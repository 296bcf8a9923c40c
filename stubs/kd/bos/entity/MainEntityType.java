/* Platform stand-in: the main (header) type of a bill or base-data entity. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** A property of the header or of any entry or sub-entry, or null. */
    public DynamicProperty findProperty(String propName) {
        for (EntityType type : getAllEntities().values()) {
            DynamicProperty p = type.getProperty(propName);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** The header type and every entry and sub-entry type, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> out = new LinkedHashMap<>();
        collect(this, out);
        return out;
    }

    private static void collect(EntityType type, Map<String, EntityType> out) {
        out.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), out);
            }
        }
    }
}
