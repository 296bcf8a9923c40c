/* Platform stand-in: the editor control of a field. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        setState("mustinput", mustInput);
    }
}
