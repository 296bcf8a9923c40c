/* Platform stand-in: a container of controls; whether it is collapsed is its "collapse" state. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    public void setCollapse(boolean collapse) {
        setState("collapse", collapse);
    }
}
