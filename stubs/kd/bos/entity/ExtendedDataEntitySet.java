/*
 * Platform stand-in: the target bills of a conversion. Found by the target entity's key they are
 * the bills; found by an entry's key they are that entry's rows in every bill, as they are now.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class ExtendedDataEntitySet {
    private final String entityKey;
    private final List<ExtendedDataEntity> bills;

    public ExtendedDataEntitySet(String entityKey, List<ExtendedDataEntity> bills) {
        this.entityKey = entityKey;
        this.bills = bills;
    }

    public ExtendedDataEntity[] FindByEntityKey(String key) {
        if (entityKey.equalsIgnoreCase(key)) {
            return bills.toArray(new ExtendedDataEntity[0]);
        }
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (ExtendedDataEntity bill : bills) {
            collectRows(bill.getDataEntity(), key, rows);
        }
        return rows.toArray(new ExtendedDataEntity[0]);
    }

    private static void collectRows(DynamicObject obj, String key, List<ExtendedDataEntity> out) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (p.getName().equalsIgnoreCase(key)) {
                        out.add(new ExtendedDataEntity(row));
                    } else {
                        collectRows(row, key, out);
                    }
                }
            }
        }
    }
}
