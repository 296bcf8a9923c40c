/* Platform stand-in: the grid of an entry (or a card entry); a row click fires entryRowClick on its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public String getEntryKey() {
        return getKey();
    }

    /** The user clicks a row: it becomes the entry's current row, then each listener gets entryRowClick. */
    public void rowClick(int row) {
        getView().getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }
}
