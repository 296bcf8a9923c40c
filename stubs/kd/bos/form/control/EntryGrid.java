/* Platform stand-in: the grid of an entry; the user's row selection lives in the view's control state. */
package kd.bos.form.control;

import java.util.Arrays;

public class EntryGrid extends Control {
    /** The user (or a plugin) selects rows of the grid; a negative index selects nothing. */
    public void selectRows(int... rows) {
        setState("selectrows", Arrays.stream(rows).filter(r -> r >= 0).toArray());
    }

    public int[] getSelectRows() {
        Object rows = getView() == null ? null : ((kd.bos.mvc.form.FormView) getView()).getControlState(getKey(), "selectrows");
        return rows == null ? new int[0] : (int[]) rows;
    }

    /** While set, the grid does not move its focused row when rows change ("stopselectrow"). */
    public void setStopSelectRow(boolean stop) {
        setState("stopselectrow", stop);
    }
}
