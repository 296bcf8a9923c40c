/* Platform stand-in: a tab control; the page shown is its "activetab" state (none: the first page). */
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {
    /** Shows a page of the tab (the user taps it, or a plugin activates it). */
    public void activeTab(String tabKey) {
        setState("activetab", tabKey);
    }

    /** The key of the page shown, or null when none was activated. */
    public String getCurrentTab() {
        return (String) ((FormView) getView()).getControlState(getKey(), "activetab");
    }
}
