/* Platform stand-in: an advanced (collapsible) container; its collapse state is a state of the view ("collapse"). */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class AdvContainer extends Control {
    public void setCollapse(boolean collapse) {
        setState("collapse", collapse);
    }
}
