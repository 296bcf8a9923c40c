/* Platform stand-in: the main (header) type of a bill or base-data entity, with its table name. */
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String alias;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
