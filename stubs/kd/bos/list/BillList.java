/* Platform stand-in: the grid of a list form, bound to the entity whose records it shows. */
package kd.bos.list;

import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final MainEntityType entityType;

    public BillList(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
