/* Platform stand-in: the grid of an entry; the user's row selection lives in the view's control state. */
package kd.bos.form.control;

public class EntryGrid extends Control {
    /** The user selects rows of the grid. */
    public void selectRows(int... rows) {
        setState("selectrows", rows);
    }

    public int[] getSelectRows() {
        Object rows = getView() == null ? null : ((kd.bos.mvc.form.FormView) getView()).getControlState(getKey(), "selectrows");
        return rows == null ? new int[0] : (int[]) rows;
    }
}
