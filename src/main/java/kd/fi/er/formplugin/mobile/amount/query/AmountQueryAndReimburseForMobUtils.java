package kd.fi.er.formplugin.mobile.amount.query;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 额度查询与报销（移动端）公共方法
 */
public class AmountQueryAndReimburseForMobUtils {

    /** Deletes every row of the entry. */
    public static void clearEntry(IDataModel model, String entry) {
        model.deleteEntryData(entry);
    }
}
