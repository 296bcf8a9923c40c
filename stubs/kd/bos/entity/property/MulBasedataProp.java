/*
 * Platform stand-in: a multi-select base-data field. Its value is a collection of rows that each
 * hold one reference: fbasedataid (the object) and fbasedataid_id (its pk).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

public class MulBasedataProp extends BasedataProp {
    public MulBasedataProp(String name, String baseEntityId) {
        super(name, "mulbasedata", baseEntityId);
    }

    /** The type of the rows of the field's collection. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return new DynamicObjectType(getName());
    }

    /** The pk of a row's reference; setting it also sets the referenced object. */
    public DynamicProperty getRefIdProp() {
        return new DynamicProperty("fbasedataid_id", "long", null) {
            @Override
            public void setValue(Object row, Object pk) {
                ((DynamicObject) row).set("fbasedataid", Store.reference(getBaseEntityId(), pk));
                ((DynamicObject) row).set("fbasedataid_id", pk);
            }
        };
    }
}
