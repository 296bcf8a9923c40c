/* Platform stand-in: names the plugin and callback id that get confirmCallBack when a message box is answered. */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final String controllerClassName;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.controllerClassName = plugin == null ? null : plugin.getClass().getName();
    }

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getControllerClassName() {
        return controllerClassName;
    }
}
