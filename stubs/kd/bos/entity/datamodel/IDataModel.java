/* Platform stand-in: the data model of an open form (header values, entries, change events). */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();

    DynamicObjectCollection getEntryEntity(String entryName);

    int getEntryRowCount(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int rowIndex);

    /** A field of a sub-entry row under the given parent row (-1: the parent's current row). */
    Object getValue(String name, int rowIndex, int parentRowIndex);

    void setValue(String name, Object value, int rowIndex, int parentRowIndex);

    /** Adds a row (seq numbered) and fires afterAddRow; returns its index. */
    int createNewEntryRow(String entryName);

    /** Adds rows (seq numbered) and fires afterAddRow once for all of them; returns their indexes. */
    int[] batchCreateNewEntryRow(String entryName, int rowCount);

    /** Fires beforeDeleteRow (cancellable), deletes the rows, renumbers seq, fires afterDeleteRow. */
    void deleteEntryRows(String entryName, int[] rowIndexs);

    void deleteEntryRow(String entryName, int rowIndex);

    void deleteEntryData(String entryName);

    /** Inserts a row at the index (rows after it move down, seq renumbered), fires afterAddRow; returns its index. */
    int insertEntryRow(String entryName, int rowIndex);

    /** Takes changes made directly on the data entity into the model's cache. */
    void updateCache();
}
