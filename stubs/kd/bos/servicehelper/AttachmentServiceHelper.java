/*
 * Platform stand-in: the attachments of a form's attachment panel, kept as bos_attachment rows
 * (billtype = the form, interid = the record, attachkey = the panel, uid, name, url = the file's
 * path on the file server). A row without attachkey belongs to the panel "attachmentpanel".
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class AttachmentServiceHelper {
    private static final String DEFAULT_PANEL = "attachmentpanel";

    /** The panel's files: uid, name, relativeUrl (the path) and url (the full address). */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean includeTemp) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_attachment", "uid,name,url,attachkey", new QFilter[]{
                new QFilter("billtype", "=", formId), new QFilter("interid", "=", pkId)})) {
            if (!StringUtils.defaultIfBlank(row.getString("attachkey"), DEFAULT_PANEL).equals(attachKey)) {
                continue;
            }
            Map<String, Object> file = new HashMap<>();
            file.put("uid", row.getString("uid"));
            file.put("name", row.getString("name"));
            file.put("relativeUrl", row.getString("url"));
            file.put("url", StringUtils.removeEnd(RequestContext.get().getClientFullContextPath(), "/") + "/"
                    + StringUtils.removeStart(row.getString("url"), "/"));
            out.add(file);
        }
        return out;
    }

    /** Adds the files (uid, name, url = the path) to the record's panel. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> file : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            row.set("billtype", formId);
            row.set("interid", pkId);
            row.set("attachkey", attachKey);
            row.set("uid", file.get("uid"));
            row.set("name", file.get("name"));
            row.set("url", file.get("url"));
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
