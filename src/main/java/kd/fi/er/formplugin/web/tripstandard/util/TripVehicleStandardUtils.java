/*
 * Drops the seat grades that no longer fit a detail row after its expense item changes, comparing
 * each grade's own expenseitem with the new item's pk.
 */
package kd.fi.er.formplugin.web.tripstandard.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 交通工具标准：席别（er_seatgrade，所属费用项目 expenseitem）
 */
public class TripVehicleStandardUtils {

    /** 明细的费用项目改变后，席别（mulseatgrade）只留下属于新费用项目的 */
    public static void refreshSeatGradeByTripExpItemChange(IDataModel model, Object oldValue, Object newValue, int parentIndex, int rowIndex) {
        Long newItem = ErCommonUtils.getPk(newValue);
        // An unchanged item returns early; a change to no item passes on and clears any grades.
        if (newItem != null && newItem.equals(ErCommonUtils.getPk(oldValue))) {
            return;
        }
        DynamicObjectCollection seatGrades = (DynamicObjectCollection) model.getValue("mulseatgrade", rowIndex, parentIndex);
        List<Object> kept = new ArrayList<>();
        for (DynamicObject seatGrade : seatGrades) {
            DynamicObject grade = seatGrade.getDynamicObject("fbasedataid");
            // Each multi-select row holds its grade in fbasedataid; a row with no grade is
            // dropped.
            if (grade != null && newItem != null && newItem.equals(ErCommonUtils.getPk(grade.get("expenseitem")))) {
                kept.add(grade.getPkValue());
            }
        }
        // The field is rewritten only when some grade was dropped. For example, with grades for
        // items A and B and the item changed to B, one of the two grades is kept and the field is
        // set.
        if (kept.size() != seatGrades.size()) {
            model.setValue("mulseatgrade", kept.toArray(), rowIndex, parentIndex);
        }
    }
}
