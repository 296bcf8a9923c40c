/*
 * Platform stand-in: runs an operation on stored records, as the server does without a form.
 * "delete" removes each record, except one that an open form is editing (its edit lock), which
 * is reported as an error of that record. The stand-in keeps no permissions, so an option such as
 * ishasright (skip the permission check) has nothing to skip.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        if (!"delete".equals(operationKey)) {
            throw new UnsupportedOperationException("operation " + operationKey);
        }
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject record = Store.load(entityNumber, pk);
            if (record == null) {
                continue;
            }
            if (FormView.editorOf(entityNumber, pk) != null) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(lockedMessage(record), ErrorLevel.Error, pk));
            } else if (Store.delete(entityNumber, pk)) {
                result.getSuccessPkIds().add(pk);
            }
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    static String lockedMessage(DynamicObject record) {
        String no = record.containsProperty("billno") && record.getString("billno") != null ? record.getString("billno")
                : String.valueOf(record.getPkValue());
        return String.format("数据“%s”正在被编辑，已被锁定。", no);
    }
}
