package kd.fi.er.business.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作日志：把业务操作记入平台操作日志（bos_operationlog）
 */
public class OperationLogUtil {

    /**
     * Writes one operation log: the form (bizobjid), the record's number and id, the operation
     * key and name, its description, the current user and the time.
     */
    public static void saveLogInfo(String billNo, MultiLangEnumBridge opDescription, Object billId, String opKey,
            MultiLangEnumBridge opName, IFormView view) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operationlog");
        log.set("bizappid", "er");
        log.set("bizobjid", view.getEntityId());
        log.set("billno", billNo);
        log.set("billid", billId);
        log.set("opkey", opKey);
        log.set("opname", opName.loadKDString());
        log.set("opdescription", opDescription.loadKDString());
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
