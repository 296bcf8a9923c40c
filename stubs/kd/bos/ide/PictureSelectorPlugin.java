/*
 * Platform stand-in: the platform's picture picker page (ide_pictureselector). The user gives the
 * picture's path (field picture); OK returns {value: the path} to the opener.
 */
package kd.bos.ide;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PictureSelectorPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            this.getView().returnDataToParent(Collections.singletonMap("value", this.getModel().getValue("picture")));
            this.getView().close();
        }
    }
}
