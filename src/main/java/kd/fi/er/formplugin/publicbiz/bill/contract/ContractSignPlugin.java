/*
 * Ends the signing page on its OK button. The listener registered in registerListener routes the
 * button's clicks to click, which collects the attachment panel's files and hands them back to the
 * opening form.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 合同签约页面（er_contractsign）：录入签约日期、签约地址并上传签约附件，确定时返回
 * {ok: true, attachmentData: 附件的名称与地址}。
 */
public class ContractSignPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            List<Map<String, Object>> attachmentData = new ArrayList<>();
            // Only each file's name and relativeUrl are kept, and relativeUrl is stored under the
            // key url. With no files the list is empty and ok is still true.
            for (Map<String, Object> file : ((AttachmentPanel) this.getControl("attachmentpanel")).getAttachmentData()) {
                Map<String, Object> attachment = new HashMap<>();
                attachment.put("name", file.get("name"));
                attachment.put("url", file.get("relativeUrl"));
                attachmentData.add(attachment);
            }
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("ok", true);
            returnData.put("attachmentData", attachmentData);
            // The return data is set before the view is closed.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
