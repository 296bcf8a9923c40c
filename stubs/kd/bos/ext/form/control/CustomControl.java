/* Platform stand-in: a custom (client-drawn) control; the data sent to it is its "data" state. */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Object data) {
        setState("data", data);
    }
}
