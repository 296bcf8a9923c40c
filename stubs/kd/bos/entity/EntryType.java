/* Platform stand-in: the row type of an entry or sub-entry. */
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
