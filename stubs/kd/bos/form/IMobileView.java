/* Platform stand-in: marks a view shown on a mobile client. */
package kd.bos.form;

public interface IMobileView extends IFormView {
}
