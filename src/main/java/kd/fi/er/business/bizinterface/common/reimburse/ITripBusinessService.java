/*
 * Default methods that narrow what a trip bill lets users pick, and clean up after a company
 * change. Two methods attach F7 listeners: one filters expense items by company, the other filters
 * trip types by whether the business item is international. Both read the model when the picker
 * opens. setBizitem derives the business item from a passed number or from the trip type. On a
 * company change, checkTripTypeByCompany clears an unusable trip type and delTripItemByExpenseItem
 * deletes detail rows whose expense item the new company cannot use.
 */
package kd.fi.er.business.bizinterface.common.reimburse;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 差旅业务：业务事项、出差类型与差旅费用项目的可选范围。
 */
public interface ITripBusinessService {

    /** 明细费用项目只能选单据公司可用的差旅费用项目（每次打开时取当时的公司）。 */
    default void setExpenseItemRange(IFormView view) {
        BasedataEdit expenseItem = view.getControl("expenseitem");
        // Forms without this control get no filter.
        if (expenseItem == null) {
            return;
        }
        // The filter is rebuilt from the model each time the picker opens, so nothing needs
        // re-registering after the company changes.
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
            // No business item, or any number other than InternationalTravel, filters to
            // non-international trip types; e.g. an empty bizitem shows only domestic ones.
            boolean international = bizItem != null && "InternationalTravel".equals(bizItem.getString("number"));
            evt.addCustomQFilter(new QFilter("isinternational", "=", international));
        });
    }

    /**
     * 业务事项 bizitem：按打开单据时传入的业务事项编码（custom param bizitem）；未传时按出差类型，国际出差类型为国际差旅
     * （InternationalTravel），其它为国内差旅（DomesticTravel）；两者都没有时不变。
     */
    default void setBizitem(IFormView view) {
        IDataModel model = view.getModel();
        // A passed number takes priority over the trip type, and an empty string counts as not
        // passed.
        String number = view.getFormShowParameter().getCustomParam("bizitem");
        // Forms without a triptype field are treated as having no trip type.
        DynamicObject tripType = model.getProperty("triptype") == null ? null : (DynamicObject) model.getValue("triptype");
        if ((number == null || number.isEmpty()) && tripType != null) {
            number = tripType.getBoolean("isinternational") ? "InternationalTravel" : "DomesticTravel";
        }
        if (number != null && !number.isEmpty()) {
            // A number with no matching business item loads null, which clears bizitem.
            model.setValue("bizitem", FeeStandardHelper.queryBizItem(number));
        }
    }

    /** 公司变化：出差类型在新公司不可用时清空。 */
    default void checkTripTypeByCompany(IFormView view) {
        IDataModel model = view.getModel();
        Long tripTypeId = model.getProperty("triptype") == null ? null : ErCommonUtils.getPk(model.getValue("triptype"));
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // Checks existence of this trip type under the company's base data filter; with no trip
        // type or no company there is no query and no change.
        if (tripTypeId != null && companyId != null && !QueryServiceHelper.exists("er_triptype",
                new QFilter[]{new QFilter("id", "=", tripTypeId), BaseDataServiceHelper.getBaseDataFilter("er_triptype", companyId)})) {
            model.setValue("triptype", null);
        }
    }

    /** 公司变化：各行程中费用项目在新公司不可用的明细删除。 */
    default void delTripItemByExpenseItem(IDataModel model, Object oldCompany, DynamicObject newCompany) {
        Long companyId = ErCommonUtils.getPk(newCompany);
        // A missing new company, or one with the same pk as the old, skips all work.
        if (companyId == null || companyId.equals(ErCommonUtils.getPk(oldCompany))) {
            return;
        }
        // The current trip row is remembered because each trip is made current below, and it is
        // restored after the loop.
        int current = model.getEntryCurrentRowIndex("tripentry");
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            DynamicObjectCollection details = model.getEntryRowEntity("tripentry", i).getDynamicObjectCollection("entryentity");
            List<Integer> rows = new ArrayList<>();
            // One existence query per detail row that has an item; rows without an item are kept.
            for (int j = 0; j < details.size(); j++) {
                Long itemId = ErCommonUtils.getPk(details.get(j).get("expenseitem"));
                if (itemId != null && !QueryServiceHelper.exists("er_tripexpenseitem", new QFilter[]{new QFilter("id", "=", itemId),
                        BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId)})) {
                    rows.add(j);
                }
            }
            if (!rows.isEmpty()) {
                // The child rows are deleted under the current parent row, so each trip is made
                // current before its rows go.
                model.setEntryCurrentRowIndex("tripentry", i);
                // Indexes are collected first and deleted in one call, so removing a row cannot
                // shift indexes that are still to be checked.
                model.deleteEntryRows("entryentity", rows.stream().mapToInt(Integer::intValue).toArray());
            }
        }
        // Restores the previously current trip even when nothing was deleted.
        model.setEntryCurrentRowIndex("tripentry", current);
    }
}
