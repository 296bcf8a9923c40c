/* Platform stand-in: the kinds of confirm box. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
