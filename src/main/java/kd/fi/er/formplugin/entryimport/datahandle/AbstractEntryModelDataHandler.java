/*
 * Turns imported rows into entry rows. setEntryData reads the "rowDatas" list from the import
 * result, adds one row to the entry named by entryId for each map, and passes every column to
 * setColumnData. setColumnData writes the value into that row and appends any lookup failure to a
 * shared StringBuilder. Those messages are shown together as one tip after all rows are done, so a
 * failed lookup never stops the rest of the import.
 */
package kd.fi.er.formplugin.entryimport.datahandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryImportHandler;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 分录引入：按引入的行数据（rowDatas）逐行新增分录行，逐列赋值
 */
public abstract class AbstractEntryModelDataHandler implements IEntryImportHandler {

    /**
     * Key of the entry that gets the new rows; it is fixed at construction and used for every
     * createNewEntryRow call.
     */
    private final String entryId;

    protected AbstractEntryModelDataHandler(String entryId) {
        this.entryId = entryId;
    }

    public String getEntryId() {
        return entryId;
    }

    /** One new entry row per imported row; each column goes through setColumnData. Column errors are shown as one tip. */
    @Override
    @SuppressWarnings("unchecked")
    public void setEntryData(IDataModel model, IFormView view, IPageCache pageCache, Map<String, Object> returnData) {
        // Each map goes from a column key (a field name, or a field name plus ".id" or ".number")
        // to the text value of that column.
        List<Map<String, String>> rowDatas = (List<Map<String, String>>) returnData.get("rowDatas");
        StringBuilder errorInfo = new StringBuilder();
        for (Map<String, String> row : rowDatas) {
            // The index returned for the new row is the one that every column of this imported row
            // is written to.
            int rowIndex = model.createNewEntryRow(entryId);
            for (String key : row.keySet()) {
                setColumnData(row, rowIndex, key, model, view, errorInfo);
            }
        }
        // The tip appears only when at least one lookup failed; a clean import shows nothing.
        if (errorInfo.length() > 0) {
            view.showTipNotification(errorInfo.toString());
        }
    }

    /**
     * Writes one column: "x.id" sets base data x by pk, "x.number" looks x up by number (a number
     * that is not found is reported in errorInfo), any other column is set as it is.
     */
    public void setColumnData(Map<String, String> row, int rowIndex, String key, IDataModel model, IFormView view, StringBuilder errorInfo) {
        String value = row.get(key);
        // isEmpty is true for both null and "", so a missing or empty cell leaves the field at its
        // default.
        if (StringUtils.isEmpty(value)) {
            return;
        }
        if (key.endsWith(".id")) {
            // Removing the 3-character suffix gives the field name, for example "dept.id" →
            // "dept"; the trimmed value is parsed as a long primary key.
            model.setValue(key.substring(0, key.length() - 3), Long.valueOf(value.trim()), rowIndex);
        } else if (key.endsWith(".number")) {
            // Removing the 7-character suffix ".number" gives the field, for example
            // "costcompany.number" → "costcompany".
            String field = key.substring(0, key.length() - 7);
            IDataEntityProperty property = model.getProperty(field);
            // Only base data fields can be looked up by number; any other field named with
            // ".number" is skipped without an error.
            if (!(property instanceof BasedataProp)) {
                return;
            }
            // Looks up the id in the field's base data entity by an exact match on the trimmed
            // number.
            DynamicObject found = QueryServiceHelper.queryOne(((BasedataProp) property).getBaseEntityId(), "id",
                    new QFilter[]{new QFilter("number", "=", value.trim())});
            if (found == null) {
                // The message gives the row one-based, so a failure on rowIndex 0 reads as row 1,
                // followed by the field key and the untrimmed value.
                errorInfo.append(String.format("第%1$s行“%2$s”编码%3$s不存在。", rowIndex + 1, field, value));
            } else {
                model.setValue(field, found.getLong("id"), rowIndex);
            }
        } else {
            model.setValue(key, value, rowIndex);
        }
    }
}
