package kd.fi.er.business.task.datacheck.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;

/**
 * 数据检查：记录操作时各分录的行数
 */
public class ErDataCheckUtil {

    /** Logs the row count of every entry of the bill before the operation runs. */
    public static void recordEntryCount(String opKey, IDataModel model, Log log) {
        StringBuilder counts = new StringBuilder();
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                counts.append(p.getName()).append('=').append(model.getEntryRowCount(p.getName())).append(' ');
            }
        }
        log.info("操作" + opKey + "分录行数：" + counts.toString().trim());
    }
}
