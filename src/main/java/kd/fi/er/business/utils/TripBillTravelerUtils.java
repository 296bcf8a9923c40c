/*
 * Fills the travelers of each trip row of a travel bill from the applier, unless the bill is
 * marked shared (istravelers) and the row already lists travelers.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 差旅单据的出差人
 */
public class TripBillTravelerUtils {

    /** 没有出差人的行程，出差人默认为申请人；未勾选共享出差（istravelers）时每个行程的出差人都只是申请人。 */
    public static void initGetTravelerDefaultValue(IDataModel model) {
        Long applierId = ErCommonUtils.getPk(model.getValue("applier"));
        // With no applier there is nothing to default to, so the rows are left unchanged.
        if (applierId == null) {
            return;
        }
        boolean shared = Boolean.TRUE.equals(model.getValue("istravelers"));
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            DynamicObjectCollection travelers = (DynamicObjectCollection) model.getValue("travelers", i);
            // E.g. with istravelers unchecked, a row listing three travelers is reset to the
            // applier alone; with it checked, only empty rows are filled.
            if (travelers == null || travelers.isEmpty() || !shared) {
                model.setValue("travelers", new Long[]{applierId}, i);
            }
        }
    }
}
