/* Platform stand-in: an entity or entry type read from metadata. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * getProperty gives only a DynamicProperty, else null.
 */
public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    @Override
    public DynamicProperty getProperty(String propName) {
        IDataEntityProperty p = super.getProperty(propName);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }
}
