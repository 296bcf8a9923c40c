/* Platform stand-in: one entry row with its index. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {
    private final int rowIndex;
    private final DynamicObject dataEntity;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** For a sub-entry row, the index of the parent entry row that holds it; else -1. */
    public int getParentRowIndex() {
        Object holder = dataEntity.getParent();
        if (holder instanceof DynamicObject && ((DynamicObject) holder).getParent() instanceof DynamicObject) {
            DynamicObject parentRow = (DynamicObject) holder;
            DynamicObject owner = (DynamicObject) parentRow.getParent();
            return owner.getDynamicObjectCollection(parentRow.getDataEntityType().getName()).indexOf(parentRow);
        }
        return -1;
    }
}
