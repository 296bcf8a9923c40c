/* Platform stand-in: the view of a bill shown on a mobile client (forms whose metadata says "mobile"). */
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.host.FormMeta;
import kd.bos.mvc.form.FormView;

public class MobileBillView extends FormView implements IMobileView {
    public MobileBillView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }
}
