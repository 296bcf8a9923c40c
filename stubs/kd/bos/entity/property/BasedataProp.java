/* Platform stand-in: a base-data reference; its value is the referenced DynamicObject. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty implements IBasedataField {
    private final String baseEntityId;

    public BasedataProp(String name, String kind, String baseEntityId) {
        super(name, kind, null);
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
