/*
 * Platform stand-in: a list is about to read its rows; plugins add filters. The list keeps the
 * added filters themselves, so a filter changed after it was added still counts.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> customQFilters;
    private QFilter specialDataPermQFilter;

    public SetFilterEvent(Object source, List<QFilter> customQFilters) {
        super(source);
        this.customQFilters = customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    /** The data-permission filter the list adds on top (none unless set). */
    public void setSpecialDataPermQFilter(QFilter filter) {
        this.specialDataPermQFilter = filter;
    }
}
