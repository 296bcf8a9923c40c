/*
 * Default methods a trip application form mixes in to push header choices down to its rows. The
 * trip type sets the business item, and the business item prunes detail expense items. The applier
 * and the multi-traveler flag set multitravelers, which setTripEntryTravelers then copies to every
 * trip. The multi-currency flag and the header currency drive each detail's currency and rate, and
 * setExpenseEntryDefaultValue fills these through setExchangeRate in init mode.
 */
package kd.fi.er.business.bizinterface.common.tripreq.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 出差申请单：业务事项、出差人、多币别与行程明细（entryentity）的币别汇率。
 */
public interface ITripReqBillService {

    /** 出差类型变化：业务事项随之，国际出差类型为国际差旅（InternationalTravel），其它为国内差旅（DomesticTravel）。 */
    default void setBizItem(IFormView view, Object tripType) {
        // A cleared or non-basedata trip type leaves the business item unchanged.
        if (!(tripType instanceof DynamicObject)) {
            return;
        }
        // The isinternational flag picks the business item number, which FeeStandardHelper
        // resolves to the record written to bizitem.
        String number = ((DynamicObject) tripType).getBoolean("isinternational") ? "InternationalTravel" : "DomesticTravel";
        view.getModel().setValue("bizitem", FeeStandardHelper.queryBizItem(number));
    }

    /** 同行人（multitravelers）变化：每个行程的出差人都是同行人。 */
    default void setTripEntryTravelers(IFormView view) {
        IDataModel model = view.getModel();
        List<Long> ids = new ArrayList<>();
        // multitravelers must be a collection; each row contributes its fbasedataid_id.
        for (DynamicObject traveler : (DynamicObjectCollection) model.getValue("multitravelers")) {
            ids.add(ErCommonUtils.getPk(traveler.get("fbasedataid_id")));
        }
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            // Every trip gets the same id list, and an empty multitravelers clears the travelers
            // of all trips.
            model.setValue("travelers", ids.toArray(new Long[0]), i);
        }
    }

    /** 申请人变化：未勾选多人出差（istravelers）时同行人只是申请人。 */
    default void setMultiTravelers(IFormView view) {
        IDataModel model = view.getModel();
        Long applierId = ErCommonUtils.getPk(model.getValue("applier"));
        // Boolean.TRUE.equals treats a null flag as unchecked, and no applier means no change.
        if (applierId != null && !Boolean.TRUE.equals(model.getValue("istravelers"))) {
            model.setValue("multitravelers", new Long[]{applierId});
        }
    }

    /** 未开启多币别（iscurrency）时，各明细都以表头币别申请，汇率为 1。 */
    default void closeMultiCurrency(IFormView view) {
        IDataModel model = view.getModel();
        // A null flag counts as off, so the reset runs.
        if (Boolean.TRUE.equals(model.getValue("iscurrency"))) {
            return;
        }
        // Every detail of every trip is overwritten, even one already in the header currency.
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            for (int j = 0; j < model.getEntryRowEntity("tripentry", i).getDynamicObjectCollection("entryentity").size(); j++) {
                model.setValue("entrycurrency", model.getValue("currency"), j, i);
                model.setValue("exchangerate", BigDecimal.ONE, j, i);
            }
        }
    }

    /** 业务事项变化：业务事项限定了差旅费用项目时，明细中不在其内的费用项目清空。 */
    default void clearExpenseItem(IFormView view, int rowIndex, int tripIndex) {
        IDataModel model = view.getModel();
        DynamicObject bizItem = (DynamicObject) model.getValue("bizitem");
        Long itemId = ErCommonUtils.getPk(model.getValue("expenseitem", rowIndex, tripIndex));
        // Nothing is cleared when there is no business item or expense item, or when the business
        // item lists no trip expense items.
        if (bizItem == null || itemId == null || bizItem.getDynamicObjectCollection("tripexpenseitementity").isEmpty()) {
            return;
        }
        boolean allowed = bizItem.getDynamicObjectCollection("tripexpenseitementity").stream()
                .anyMatch(row -> itemId.equals(ErCommonUtils.getPk(row.get("tripexpenseitem"))));
        if (!allowed) {
            model.setValue("expenseitem", null, rowIndex, tripIndex);
        }
    }

    /** 明细汇率：明细币别到表头币别的汇率（同币别为 1，汇率表没有时为 1）。 */
    default void setExchangeRate(IFormView view, int rowIndex, int tripIndex) {
        IDataModel model = view.getModel();
        BigDecimal rate = CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(model.getValue("entrycurrency", rowIndex, tripIndex)),
                ErCommonUtils.getPk(model.getValue("currency")), ErCommonUtils.getPk(model.getValue("company")), model, null, 0);
        // A missing rate falls back to 1.
        model.setValue("exchangerate", rate == null ? BigDecimal.ONE : rate, rowIndex, tripIndex);
    }

    /**
     * 新明细：币别取表头币别，汇率按币别，标价方式为直接（只填空的）。写入时不触发值变化，
     * 行程页为复制的明细新建的空行不会把这些默认值推到申请单自己的明细上。
     */
    default void setExpenseEntryDefaultValue(IFormView view, int rowIndex, int tripIndex) {
        IDataModel model = view.getModel();
        model.beginInit();
        try {
            if (model.getValue("entrycurrency", rowIndex, tripIndex) == null) {
                model.setValue("entrycurrency", model.getValue("currency"), rowIndex, tripIndex);
            }
            // Unlike the currency and quote type, the rate is recomputed every time, replacing any
            // rate already on the row.
            setExchangeRate(view, rowIndex, tripIndex);
            if (model.getValue("detailquotetype", rowIndex, tripIndex) == null) {
                model.setValue("detailquotetype", "0", rowIndex, tripIndex);
            }
        } finally {
            model.endInit();
        }
    }
}
