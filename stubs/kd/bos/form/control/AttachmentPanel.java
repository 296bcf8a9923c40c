/*
 * Platform stand-in: a form's attachment panel; its files are bos_attachment rows (see
 * AttachmentServiceHelper), kept under the form's record, or under its page while it has none.
 */
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {

    /** Files uploaded to the panel (name, url = the path on the file server). */
    public void upload(List<Map<String, Object>> files) {
        AttachmentServiceHelper.upload(getView().getEntityId(), owner(), getKey(), files);
    }

    /** The panel's files: uid, name, relativeUrl (the path) and url (the full address). */
    public List<Map<String, Object>> getAttachmentData() {
        return AttachmentServiceHelper.getAttachments(getView().getEntityId(), owner(), getKey(), true);
    }

    private Object owner() {
        Object pk = getView().getModel().getDataEntity().getPkValue();
        return pk == null || Long.valueOf(0L).equals(pk) ? getView().getPageId() : pk;
    }
}
