/*
 * Platform stand-in: application parameters, read from bos_sysparameter rows in the store
 * (appid, org, name, value). A row without org is the value for every org. A parameter with no
 * row answers its default: the field's "default" in the application's parameter form,
 * metadata/<appid>_parameter.json.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class SystemParamServiceHelper {
    public static Object getParameter(String appId, Long orgId, String name) {
        Object common = null;
        boolean set = false;
        for (DynamicObject row : Store.list("bos_sysparameter")) {
            if (!name.equals(row.getString("name")) || !appId.equals(row.getString("appid"))) {
                continue;
            }
            Object org = Values.pk(row.get("org_id"));
            if (org == null || Long.valueOf(0L).equals(org)) {
                common = row.get("value");
                set = true;
            } else if (org.equals(Values.pk(orgId))) {
                return row.get("value");
            }
        }
        FormMeta form = set ? null : FormMeta.find(appId + "_parameter");
        IDataEntityProperty field = form == null ? null : form.getEntityType().getProperty(name);
        return field instanceof DynamicProperty ? ((DynamicProperty) field).getDefaultValue() : common;
    }
}
