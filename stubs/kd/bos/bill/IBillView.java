/* Platform stand-in: marks the view of a bill (or base-data) form. */
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
