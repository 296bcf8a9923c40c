/*
 * Platform stand-in: the data model of an open form. setValue coerces, and fires propertyChanged
 * on every plugin of the view, synchronously, only when the value changes and never between
 * beginInit and endInit. Entry fields act on the given row, or on the entry's current row; a
 * sub-entry's rows are those under its parent entry's current row (none when it has no current row).
 */
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.FormMeta;
import kd.bos.host.Values;

public class FormDataModel implements IBillModel {
    private final FormMeta meta;
    private final FormView view;
    private DynamicObject data;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(FormMeta meta, FormView view) {
        this.meta = meta;
        this.view = view;
    }

    public void createNewData() {
        data = new DynamicObject(meta.getEntityType());
        if (meta.getMainOrg() != null) {
            data.set(meta.getMainOrg(), kd.bos.context.RequestContext.get().getOrgId());
        }
        meta.getDefaultRows().forEach((entry, count) -> {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
            for (int i = 0; i < count; i++) {
                rows.addNew().set("seq", rows.size());
            }
        });
        dataChanged = false;
    }

    public void loadData(DynamicObject loaded) {
        data = loaded;
        dataChanged = false;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject owner = owner(name, rowIndex);
        return owner == null ? null : owner.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject owner = owner(name, rowIndex);
        if (owner == null) {
            return;
        }
        DynamicProperty prop = property(owner.getDataEntityType(), name);
        Object old = owner.get(prop.getName());
        owner.set(prop.getName(), value);
        Object now = owner.get(prop.getName());
        if (Values.same(old, now)) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0) {
            int row = owner == data ? 0 : getEntryEntity(owner.getDataEntityType().getName()).indexOf(owner);
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(owner, row, old, now, parentRow(owner))});
            view.firePlugins(p -> p.propertyChanged(args));
        }
    }

    private static DynamicProperty property(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && name.toLowerCase().endsWith("_id")) {
            p = type.getProperty(name.substring(0, name.length() - 3));
            if (!(p instanceof BasedataProp)) {
                p = null;
            }
        }
        return p instanceof DynamicProperty ? (DynamicProperty) p : new DynamicProperty(name, "text", null);
    }

    /** The header, or the row of the entry that declares the field (the given or current row). */
    private DynamicObject owner(String name, int rowIndex) {
        DynamicObjectType type = meta.typeOf(name);
        if (type == null && name.toLowerCase().endsWith("_id")) {
            type = meta.typeOf(name.substring(0, name.length() - 3));
        }
        if (type == null || type == meta.getEntityType()) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(type.getName());
        int row = rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(type.getName());
        return rows != null && row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry argument is ignored here, so this gives the same object as
        // getDataEntity() whatever is passed, whereas the platform's model takes the flag into
        // account.
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return meta.getEntityType();
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        DynamicObjectType type = meta.typeOf(name);
        return type == null ? null : type.getProperty(name);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        DynamicObject holder = entryHolder(meta.getEntityType(), data, entryName);
        if (holder == null && data != null && entryProp(entryName) != null) {
            // a sub-entry whose parent has no current row: no rows
            return new DynamicObjectCollection(entryProp(entryName).getItemType(), null);
        }
        return holder == null ? null : holder.getDynamicObjectCollection(entryName);
    }

    /** The object that holds the entry: the header, or the current row of the parent entry. */
    private DynamicObject entryHolder(DynamicObjectType type, DynamicObject obj, String entryName) {
        if (obj == null) {
            return null;
        }
        if (type.getProperty(entryName) instanceof EntryProp) {
            return obj;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                int cur = getEntryCurrentRowIndex(p.getName());
                DynamicObject row = cur >= 0 && cur < rows.size() ? rows.get(cur) : null;
                DynamicObject found = entryHolder(((EntryProp) p).getItemType(), row, entryName);
                if (found != null || ((EntryProp) p).getItemType().getProperty(entryName) instanceof EntryProp) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public int getEntryRowCount(String entryName) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return rows != null && rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        Integer cur = currentRows.get(entryName.toLowerCase());
        return cur != null ? cur : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName.toLowerCase(), rowIndex);
    }

    @Override
    public boolean isFromImport() {
        // This stub always answers false, while the platform's model answers true when the data
        // comes from an import.
        return false;
    }

    @Override
    public Object getValue(String name, int rowIndex, int parentRowIndex) {
        return underParent(name, parentRowIndex, () -> getValue(name, rowIndex));
    }

    @Override
    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        underParent(name, parentRowIndex, () -> {
            setValue(name, value, rowIndex);
            return null;
        });
    }

    /** Runs the call with the parent entry's current row set to parentRowIndex (when >= 0). */
    private <T> T underParent(String name, int parentRowIndex, Supplier<T> call) {
        DynamicObjectType type = meta.typeOf(name);
        String parentEntry = parentRowIndex < 0 || type == null ? null : parentEntryOf(meta.getEntityType(), type.getName());
        if (parentEntry == null) {
            return call.get();
        }
        int current = getEntryCurrentRowIndex(parentEntry);
        setEntryCurrentRowIndex(parentEntry, parentRowIndex);
        try {
            return call.get();
        } finally {
            setEntryCurrentRowIndex(parentEntry, current);
        }
    }

    private static String parentEntryOf(DynamicObjectType type, String entryName) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                if (item.getProperty(entryName) instanceof EntryProp) {
                    return p.getName();
                }
                String deeper = parentEntryOf(item, entryName);
                if (deeper != null) {
                    return deeper;
                }
            }
        }
        return null;
    }

    /** The parent entry's row of a sub-entry row, else -1. */
    private int parentRow(DynamicObject owner) {
        String parentEntry = owner == data ? null : parentEntryOf(meta.getEntityType(), owner.getDataEntityType().getName());
        return parentEntry == null ? -1 : getEntryCurrentRowIndex(parentEntry);
    }

    private EntryProp entryProp(String entryName) {
        DynamicObjectType type = meta.typeOf(entryName);
        return type == null ? null : (EntryProp) type.getProperty(entryName);
    }

    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        DynamicObject row = rows.addNew();
        // The new row gets only its seq here and no default field values from the metadata, unlike
        // a row created by the platform's model.
        row.set("seq", rows.size());
        int index = rows.size() - 1;
        dataChanged = true;
        if (initDepth == 0) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryName), new RowDataEntity[]{new RowDataEntity(index, row)});
            view.firePlugins(p -> p.afterAddRow(args));
        }
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int[] indexes = new int[rowCount];
        RowDataEntity[] added = new RowDataEntity[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        dataChanged = true;
        if (initDepth == 0 && rowCount > 0) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryName), added);
            view.firePlugins(p -> p.afterAddRow(args));
        }
        return indexes;
    }

    @Override
    public void deleteEntryRows(String entryName, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        if (rows == null || rowIndexs.length == 0) {
            return;
        }
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        if (initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entryName), sorted);
            view.firePlugins(p -> p.beforeDeleteRow(before));
            if (before.isCancel()) {
                return;
            }
        }
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        if (getEntryCurrentRowIndex(entryName) >= rows.size()) {
            setEntryCurrentRowIndex(entryName, rows.size() - 1);
        }
        dataChanged = true;
        if (initDepth == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp(entryName), sorted);
            view.firePlugins(p -> p.afterDeleteRow(after));
        }
    }

    @Override
    public void deleteEntryRow(String entryName, int rowIndex) {
        deleteEntryRows(entryName, new int[]{rowIndex});
    }

    @Override
    public void deleteEntryData(String entryName) {
        int[] all = new int[getEntryRowCount(entryName)];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        deleteEntryRows(entryName, all);
    }

    @Override
    public int insertEntryRow(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int index = Math.max(0, Math.min(rowIndex, rows.size()));
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        rows.add(index, row);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        dataChanged = true;
        if (initDepth == 0) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryName), new RowDataEntity[]{new RowDataEntity(index, row)});
            view.firePlugins(p -> p.afterAddRow(args));
        }
        return index;
    }

    /** The model reads the data entity itself, so direct changes are already in it. */
    @Override
    public void updateCache() {
    }
}
