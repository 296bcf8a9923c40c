/*
 * Platform stand-in: deletes the stored objects of an entity that match the filters. A record
 * that an open form is editing holds its edit lock: the delete is refused, and nothing is deleted.
 */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the matching objects; returns how many were deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> found = Query.find(entityName, filters);
        for (DynamicObject obj : found) {
            if (FormView.editorOf(entityName, obj.getPkValue()) != null) {
                throw new KDBizException(OperationServiceHelper.lockedMessage(obj));
            }
        }
        int count = 0;
        for (DynamicObject obj : found) {
            if (Store.delete(entityName, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
