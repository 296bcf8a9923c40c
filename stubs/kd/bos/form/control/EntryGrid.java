/* Platform stand-in: the grid of an entry; the user's row selection lives in the view's control state. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends AbstractGrid {
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    /** The grid binds its rows (after the form's data is bound): each bind listener hears it. */
    public void bindData() {
        for (EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(new EntryGridBindDataEvent(this));
        }
    }

    /** The user (or a plugin) selects rows of the grid; a negative index selects nothing. */
    public void selectRows(int... rows) {
        setState("selectrows", Arrays.stream(rows).filter(r -> r >= 0).toArray());
    }

    public int[] getSelectRows() {
        Object rows = getView() == null ? null : ((kd.bos.mvc.form.FormView) getView()).getControlState(getKey(), "selectrows");
        return rows == null ? new int[0] : (int[]) rows;
    }

    /** Selects rows and moves the focus to one of them. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
    }

    /** A clicked row is also the selected row. */
    @Override
    public void rowClick(int row) {
        selectRows(row);
        super.rowClick(row);
    }

    /** The entry the grid shows (its key). */
    public String getEntryKey() {
        return getKey();
    }

    /** While set, the grid does not move its focused row when rows change ("stopselectrow"). */
    public void setStopSelectRow(boolean stop) {
        setState("stopselectrow", stop);
    }
}
