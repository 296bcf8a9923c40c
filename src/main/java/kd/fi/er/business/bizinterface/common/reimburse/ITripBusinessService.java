package kd.fi.er.business.bizinterface.common.reimburse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 差旅业务：业务事项、出差类型与差旅费用项目的可选范围。
 */
public interface ITripBusinessService {

    /** 明细费用项目只能选单据公司可用的差旅费用项目（每次打开时取当时的公司）。 */
    default void setExpenseItemRange(IFormView view) {
        BasedataEdit expenseItem = view.getControl("expenseitem");
        if (expenseItem == null) {
            return;
        }
        expenseItem.addBeforeF7SelectListener(evt -> evt.addCustomQFilter(BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem",
                ErCommonUtils.getPk(view.getModel().getValue("company")))));
    }

    /** 出差类型只能选与业务事项相符的：国际差旅（InternationalTravel）为国际出差类型，其它为国内出差类型。 */
    default void setTripTypeRange(IFormView view) {
        BasedataEdit tripType = view.getControl("triptype");
        if (tripType == null) {
            return;
        }
        tripType.addBeforeF7SelectListener(evt -> {
            DynamicObject bizItem = (DynamicObject) view.getModel().getValue("bizitem");
            boolean international = bizItem != null && "InternationalTravel".equals(bizItem.getString("number"));
            evt.addCustomQFilter(new QFilter("isinternational", "=", international));
        });
    }
}
