/*
 * Base conversion for trip bills pushed down to reimbursement bills. It adds trip fields to the
 * source query. After field mapping it walks each target bill and gives an id to any write-off
 * apply row that lacks one. It then hands those ids and the bill's source rows to the subclass's
 * initDefaultTargetEntryData.
 */
package kd.fi.er.formplugin.botp.tripbill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 差旅单据下推报销单的转换插件基类：读取行程字段，按目标单逐张初始化默认分录数据。
 */
public abstract class AbstractTripBillToReimburseBotpPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // Fields added here are loaded with the source rows, so subclasses can read them from
        // convertSourceBillRows.
        e.addSrcField("billno");
        e.addSrcField("tripentry.id");
        e.addSrcField("tripquotetype");
        e.addSrcField("vehicles");
        e.addSrcField("tripday");
    }

    /**
     * 每张目标单：核销申请分录（每张源单一行）预先生成分录ID，按行序放入 targetBillIdMap 的
     * "writeOffEntryId"，再初始化目标单的默认分录数据。
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().getName());
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // ConvertSource holds the source rows that were mapped into this target bill.
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            DynamicObjectCollection writeOffApplys = targetBill.getDynamicObjectCollection("writeoffapply");
            long[] writeOffEntryIds = new long[writeOffApplys.size()];
            for (int i = 0; i < writeOffApplys.size(); i++) {
                DynamicObject writeOffApply = writeOffApplys.get(i);
                // Rows that already hold an id keep it. Only an id of 0 gets a new global id, and
                // that row is flagged as changed by the push.
                if (writeOffApply.getLong("id") == 0L) {
                    writeOffApply.set("id", DBServiceHelper.genGlobalLongId());
                    writeOffApply.getDataEntityState().setPushChanged(true);
                }
                // The array index matches the row position, so the third write-off row's id sits
                // at index 2.
                writeOffEntryIds[i] = writeOffApply.getLong("id");
            }
            // The map holds the single key writeOffEntryId, mapped to a long array. The array is
            // empty when the bill has no write-off rows.
            Map<String, Object> targetBillIdMap = new HashMap<>(2);
            targetBillIdMap.put("writeOffEntryId", writeOffEntryIds);
            initDefaultTargetEntryData(targetBill, e.getFldProperties(), srcRows, targetBillIdMap);
        }
    }

    /**
     * 初始化一张目标单的默认分录数据
     *
     * @param targetBill            目标单
     * @param srcfldPro             源单字段
     * @param convertSourceBillRows 目标单对应的源单行
     * @param targetBillIdMap       目标单预先生成的分录ID（"writeOffEntryId"：核销申请分录ID，每张源单一个）
     */
    protected abstract void initDefaultTargetEntryData(DynamicObject targetBill, Map<String, DynamicProperty> srcfldPro,
            List<DynamicObject> convertSourceBillRows, Map<String, Object> targetBillIdMap);
}
