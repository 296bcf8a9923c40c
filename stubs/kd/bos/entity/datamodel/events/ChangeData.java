/* Platform stand-in: one changed value (the entity or row that holds it, its row, old and new). */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final DynamicObject dataEntity;
    private final int rowIndex;
    private final Object oldValue;
    private final Object newValue;
    private int parentRowIndex = -1;

    public ChangeData(DynamicObject dataEntity, int rowIndex, Object oldValue, Object newValue) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public ChangeData(DynamicObject dataEntity, int rowIndex, Object oldValue, Object newValue, int parentRowIndex) {
        this(dataEntity, rowIndex, oldValue, newValue);
        this.parentRowIndex = parentRowIndex;
    }

    /** The row of the parent entry for a sub-entry row, else -1. */
    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
