/*
 * Platform stand-in: a list builds its filter; plugins add filters, or widen or drop the special
 * data-permission filter. The list keeps the added filters themselves, so a filter changed after
 * it was added still counts.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> qFilters;
    private QFilter specialDataPermQFilter;

    public SetFilterEvent(Object source, List<QFilter> qFilters, QFilter specialDataPermQFilter) {
        super(source);
        this.qFilters = qFilters;
        this.specialDataPermQFilter = specialDataPermQFilter;
    }

    /** The list's filters (all must hold); plugins add to it. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    /** The special data-permission filter of the list, or null when none applies. */
    public QFilter getSpecialDataPermQFilter() {
        return specialDataPermQFilter;
    }

    /** Replaces the special data-permission filter (null: none). */
    public void setSpecialDataPermQFilter(QFilter filter) {
        this.specialDataPermQFilter = filter;
    }
}
