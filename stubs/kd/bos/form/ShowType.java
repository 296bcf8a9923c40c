/* Platform stand-in: how a form is shown. */
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, NewWindow, InContainer, InCurrentForm, Floating, NewTabPage
}
