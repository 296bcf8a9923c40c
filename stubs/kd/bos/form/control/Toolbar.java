/* Platform stand-in: a toolbar; its item clicks go to the item click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /**
     * The user clicks an item: beforeItemClick (cancellable), then itemClick, on each listener;
     * then the operation bound to the item, if any, runs on the view.
     */
    public void itemClick(String itemKey, String operationKey) {
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
            l.beforeItemClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
        if (operationKey != null && !operationKey.isEmpty()) {
            getView().invokeOperation(operationKey);
        }
    }
}
