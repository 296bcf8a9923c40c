/* Platform stand-in: a collapsible panel; whether it is collapsed is its "collapse" state. */
package kd.bos.form.container;

public class AdvContainer extends Container {
    public void setCollapse(boolean collapse) {
        setState("collapse", collapse);
    }
}
