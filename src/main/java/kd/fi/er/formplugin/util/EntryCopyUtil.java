package kd.fi.er.formplugin.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

/**
 * 分录行复制
 */
public class EntryCopyUtil {

    /** Adds a copy of the row (its values and sub-entry rows, without ids) to the target rows; returns it. */
    public static DynamicObject copyEntry2TargetColl(DynamicObjectCollection target, DynamicObject source) {
        DynamicObject copy = target.addNew();
        copyValues(source, copy);
        copy.set("seq", target.size());
        return copy;
    }

    private static void copyValues(DynamicObject source, DynamicObject copy) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name)) {
                continue;
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    copyValues(row, rows.addNew());
                }
            } else {
                copy.set(name, source.get(name));
            }
        }
    }

    /**
     * The rows of the named entries of the source model become the target's rows (ids and
     * sub-entry rows kept, so links between the entries stay): entries that are not header
     * entries of both are skipped.
     */
    public static void copyEntry2TargetEntry(IDataModel source, IDataModel target, Set<String> entryKeys) {
        for (String entryKey : entryKeys) {
            if (!(source.getDataEntityType().getProperty(entryKey) instanceof EntryProp)
                    || !(target.getDataEntityType().getProperty(entryKey) instanceof EntryProp)) {
                continue;
            }
            DynamicObjectCollection rows = target.getDataEntity(true).getDynamicObjectCollection(entryKey);
            rows.clear();
            for (DynamicObject row : source.getDataEntity(true).getDynamicObjectCollection(entryKey)) {
                DynamicObject copy = rows.addNew();
                copyValues(row, copy);
                copy.set("id", row.get("id"));
            }
        }
    }
}
