/*
 * Hands the entered private key back to the opening form and closes when the OK button, registered
 * in registerListener, is clicked.
 */
package kd.fi.er.formplugin.trip.base;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 美团私钥页面（er_meituan_privatekey）：录入私钥，确定时返回 {privateKey}。
 */
public class ErMeituanPrivateKeyPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            // singletonMap accepts a null value, so an empty field still returns the key.
            this.getView().returnDataToParent(Collections.singletonMap("privateKey", this.getModel().getValue("privatekey")));
            this.getView().close();
        }
    }
}
