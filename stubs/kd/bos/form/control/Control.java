/* Platform stand-in: a control of a form view, keyed as in the metadata; its states live in the view. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.FormMeta;
import kd.bos.mvc.form.FormView;

public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the control: beforeClick (cancellable), then click, on each listener; then the operation a button runs. */
    public void click() {
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            BeforeClickEvent before = new BeforeClickEvent(this);
            l.beforeClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
        String operation = FormMeta.get(view.getFormShowParameter().getFormId()).getItemOperation(key);
        if (operation != null) {
            view.invokeOperation(operation);
        }
    }

    protected void setState(String name, Object value) {
        ((FormView) view).setControlState(key, name, value);
    }
}
