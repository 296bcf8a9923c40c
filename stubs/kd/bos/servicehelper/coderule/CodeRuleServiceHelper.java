/* Platform stand-in: the coding rule of bill numbers, <ENTITY>-<sequence> from the in-memory store's id sequence. */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CodeRuleServiceHelper {
    /** The next number of the entity's coding rule. */
    public static String getNumber(String entityNumber, DynamicObject dataObject, String mainOrgId) {
        return entityNumber.toUpperCase() + "-" + Store.newId();
    }
}
