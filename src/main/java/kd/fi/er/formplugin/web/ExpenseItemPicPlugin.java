/*
 * Returns the chosen icon to the opening form and closes when the OK button registered in
 * registerListener is clicked.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 差旅项目图标页面（er_expenseitempic）：从页面列出的图标中选择一个，确定时返回“图标地址,颜色”。
 */
public class ExpenseItemPicPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            // The icon field's value itself is the return data, with no map around it.
            this.getView().returnDataToParent(this.getModel().getValue("icon"));
            this.getView().close();
        }
    }
}
