/*
 * Registers F7 selection filters on the departure and destination fields, so their choices are
 * limited by the bill's country.
 */
package kd.fi.er.business.businessutil;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 差旅报销单公共方法
 */
public class TripReimburseUtil {

    /**
     * 出发地、目的地（from、to、fromadm、toadm）只能选单据国别（bdcountry）的行政区划；国际差旅（业务事项 InternationalTravel）
     * 或单据没有国别时不限。每次打开时取当时的值。
     */
    public static void registerFromAndToadmBeforeF7(IFormView view) {
        // Fields missing from the form are skipped, so the method works on layouts that have only
        // some of the four.
        for (String key : new String[]{"from", "to", "fromadm", "toadm"}) {
            BasedataEdit edit = view.getControl(key);
            if (edit == null) {
                continue;
            }
            // The listener captures the view, not the values, so later changes to bizitem or
            // bdcountry take effect without registering again.
            edit.addBeforeF7SelectListener(evt -> {
                DynamicObject bizItem = (DynamicObject) view.getModel().getValue("bizitem");
                Long countryId = ErCommonUtils.getPk(view.getModel().getValue("bdcountry"));
                if (countryId != null && !(bizItem != null && "InternationalTravel".equals(bizItem.getString("number")))) {
                    evt.addCustomQFilter(new QFilter("country", "=", countryId));
                }
            });
        }
    }
}
