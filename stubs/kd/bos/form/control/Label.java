/* Platform stand-in: a label; its text is a state of the view ("text"). */
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        setState("text", text);
    }
}
