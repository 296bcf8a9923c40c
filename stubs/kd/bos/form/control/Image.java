/* Platform stand-in: an image; its address is a state of the view ("url"). */
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        setState("url", url);
    }
}
