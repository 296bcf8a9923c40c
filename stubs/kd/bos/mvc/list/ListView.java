/* Platform stand-in: the view of a list form (the plugins here only test for it). */
package kd.bos.mvc.list;

import kd.bos.form.IFormView;

public abstract class ListView implements IFormView {
}
