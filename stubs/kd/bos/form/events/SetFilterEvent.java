/* Platform stand-in: a list builds its filter; plugins add filters or widen the special data-permission filter. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> qFilters;
    private final QFilter specialDataPermQFilter;

    public SetFilterEvent(Object source, List<QFilter> qFilters, QFilter specialDataPermQFilter) {
        super(source);
        this.qFilters = qFilters;
        this.specialDataPermQFilter = specialDataPermQFilter;
    }

    /** The list's filters (all must hold); plugins add to it. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The special data-permission filter of the list, or null when none applies. */
    public QFilter getSpecialDataPermQFilter() {
        return specialDataPermQFilter;
    }
}
