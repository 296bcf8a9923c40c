/* Platform stand-in: the main (header) type of a bill or base-data entity. */
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }
}
