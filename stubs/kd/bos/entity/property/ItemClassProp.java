/* Platform stand-in: a typed base-data reference: the entity it refers to is the value of its type field. */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, "itemclass", null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
