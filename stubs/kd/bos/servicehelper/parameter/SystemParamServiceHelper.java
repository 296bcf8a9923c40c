/*
 * Platform stand-in: application parameters, read from bos_sysparameter rows in the store
 * (appid, org, name, value). A row without org is the value for every org.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class SystemParamServiceHelper {
    public static Object getParameter(String appId, Long orgId, String name) {
        Object common = null;
        for (DynamicObject row : Store.list("bos_sysparameter")) {
            if (!name.equals(row.getString("name")) || !appId.equals(row.getString("appid"))) {
                continue;
            }
            Object org = Values.pk(row.get("org_id"));
            if (org == null || Long.valueOf(0L).equals(org)) {
                common = row.get("value");
            } else if (org.equals(Values.pk(orgId))) {
                return row.get("value");
            }
        }
        return common;
    }
}
