/* Platform stand-in: the view of a mobile list form. */
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormMeta;
import kd.bos.mvc.form.FormView;

public class MobileListView extends ListView {
    public MobileListView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }

    /** The pk of the row the user is on, or null. */
    public Object getFocusRowPkId() {
        return getCurrentSelectedRowInfo() == null ? null : getCurrentSelectedRowInfo().getPrimaryKeyValue();
    }
}
