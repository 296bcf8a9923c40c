/* Platform stand-in: deletes the stored objects of an entity that match the filters. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the matching objects; returns how many were deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Query.find(entityName, filters)) {
            if (Store.delete(entityName, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
