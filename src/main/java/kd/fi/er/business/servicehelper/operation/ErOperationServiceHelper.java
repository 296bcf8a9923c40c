/*
 * Runs a bill operation directly through the save service instead of through a form. Only the save
 * key is handled; any other key returns a failed result with a message and saves nothing.
 */
package kd.fi.er.business.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 在当前服务内执行单据操作（不经表单）
 */
public class ErOperationServiceHelper {

    /** 执行单据操作：保存（save）存下单据，新单据为暂存状态（A）；其它操作不在本地执行，返回失败。 */
    public static OperationResult localInvokeOperation(String operationKey, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        if (!"save".equals(operationKey)) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("不支持在本地执行操作%s。", "ErOperationServiceHelper_0", "fi-er-business", operationKey));
            return result;
        }
        for (DynamicObject bill : bills) {
            // Only bills whose type has a billstatus field and whose status is still null are set
            // to A; a bill that already has a status keeps it.
            if (bill.getDataEntityType().getProperty("billstatus") != null && bill.getString("billstatus") == null) {
                bill.set("billstatus", "A");
            }
        }
        // Every primary key that the save returns is added to the result's success ids.
        for (Object pk : SaveServiceHelper.save(bills)) {
            result.getSuccessPkIds().add(pk);
        }
        return result;
    }
}
