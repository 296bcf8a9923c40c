/* Platform stand-in: an entry (or sub-entry) property; its value is the live row collection. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name, "entry", null);
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
