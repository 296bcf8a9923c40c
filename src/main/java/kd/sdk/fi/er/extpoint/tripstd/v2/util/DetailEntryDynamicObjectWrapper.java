/*
 * Wraps one detail row so callers can read fields by name without first checking the row's entity
 * type.
 */
package kd.sdk.fi.er.extpoint.tripstd.v2.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用明细行的安全取值：明细没有该字段时为 null
 */
public class DetailEntryDynamicObjectWrapper {

    private final DynamicObject detailEntry;

    public DetailEntryDynamicObjectWrapper(DynamicObject detailEntry) {
        this.detailEntry = detailEntry;
    }

    public Object getValueSafe(String name) {
        // The name is looked up among the type's properties first.
        return detailEntry.getDataEntityType().getProperties().containsKey(name) ? detailEntry.get(name) : null;
    }
}
