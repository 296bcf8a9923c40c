/* Platform stand-in: a mobile list's filter bar is set up; plugins may change its columns' default values. */
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class MobFilterSortInitArgs {
    private final List<FilterColumn> filterColumns;

    public MobFilterSortInitArgs(List<FilterColumn> filterColumns) {
        this.filterColumns = filterColumns;
    }

    /** The column of the field, or null when the filter bar has none. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : filterColumns) {
            if (column.getFieldName().equalsIgnoreCase(fieldName)) {
                return column;
            }
        }
        return null;
    }
}
