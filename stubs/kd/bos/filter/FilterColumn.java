/* Platform stand-in: a column of a mobile list's filter bar, with the values it filters by at first. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName, List<Object> defaultValues) {
        this.fieldName = fieldName;
        this.defaultValues.addAll(defaultValues);
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object[] values) {
        defaultValues.clear();
        defaultValues.addAll(Arrays.asList(values));
    }
}
