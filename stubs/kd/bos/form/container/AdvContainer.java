/* Platform stand-in: a collapsible panel; whether it is collapsed is its "collapse" state. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class AdvContainer extends Control {
    public void setCollapse(boolean collapse) {
        setState("collapse", collapse);
    }
}
