/*
 * Default methods that a trip reimbursement form mixes in to fill trip rows and their detail rows
 * and keep their amounts in step. A trip row is addressed by tripIndex, and a detail row by
 * rowIndex inside tripIndex; the change handlers read these from ChangeData's row index and parent
 * row index. Defaults flow downward: header to trip in setTripEntryDefaultValue, then trip to
 * detail in setExpenseEntryDefaultValue, handleExpenseFieldDefaultValue and
 * updateDetailPropertyByTripEntry. Amounts flow upward: toLocal converts the original amounts,
 * updateTripEntryAmount totals them per trip, and deductibletaxChange totals them into the header.
 * Writes go through model.setValue, so other change handlers can run unless the model is in init
 * mode.
 */
package kd.fi.er.business.bizinterface.common.reimburse;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripBillTravelerUtils;

/**
 * 差旅报销单：行程（tripentry）及其费用明细（entryentity）的默认值与金额计算。
 * 明细金额：本位币报销金额 entryamount = 原币报销金额 orientryamount 按明细汇率 exchangerate 折算
 * （detailquotetype "1" 间接标价为除），核定金额 entryappamount 同样由 orientryappamount 折算；
 * 行程的 tripamount、tripappamount 为其明细的合计。
 */
public interface ITripReimburseBillService {

    /**
     * 行程默认值（只填空的字段）：出差人取申请人，行程费用承担部门、公司、成本中心与费用项目取表头，
     * 开始日期接上一行程的结束日期（首行取业务日期，没有时取当天），结束日期与发生日期同开始日期。
     */
    default void setTripEntryDefaultValue(IFormView view, int tripIndex) {
        IDataModel model = view.getModel();
        TripBillTravelerUtils.initGetTravelerDefaultValue(model);
        // setIfEmpty never replaces a value the trip already has, so calling this again on a
        // filled row keeps what the user entered, and a null header value leaves the trip field
        // blank.
        setIfEmpty(model, "entrycostdept", model.getValue("costdept"), tripIndex);
        setIfEmpty(model, "entrycostcompany", model.getValue("costcompany"), tripIndex);
        setIfEmpty(model, "std_entrycostcenter", model.getValue("std_costcenter"), tripIndex);
        setIfEmpty(model, "tripexpenseitem", model.getValue("headexpenseitem"), tripIndex);
        Object startDate = model.getValue("startdate", tripIndex);
        if (startDate == null) {
            // Fallback chain, for example: trip index 2 with no start date takes trip 1's end
            // date. If that is empty it takes bizdate, and then today. The first trip has no
            // previous row, so it starts at bizdate.
            startDate = tripIndex > 0 ? model.getValue("enddate", tripIndex - 1) : null;
            startDate = startDate != null ? startDate : model.getValue("bizdate");
            startDate = startDate != null ? startDate : LocalDate.now();
            model.setValue("startdate", startDate, tripIndex);
        }
        // The start date is read back from the model so that both a freshly derived date and an
        // existing one are used. By default this makes a one-day trip whose happen date is its
        // first day.
        setIfEmpty(model, "enddate", model.getValue("startdate", tripIndex), tripIndex);
        setIfEmpty(model, "triphappendate", model.getValue("startdate", tripIndex), tripIndex);
    }

    /**
     * 明细默认值（只填空的字段）：币别取表头币别，汇率为明细币别到表头币别的汇率（同币别为 1），标价方式为直接；
     * 费用承担部门、公司、成本中心、发生日期、费用项目与出差人取所在行程；税率取费用项目的税率。
     * The defaults are written without change events, so the blank row a trip page makes for a
     * detail it copies does not push them over the bill's own detail.
     */
    default void setExpenseEntryDefaultValue(IDataModel model, int rowIndex, int tripIndex) {
        // endInit is in finally, so the model leaves init mode even when filling throws; otherwise
        // later edits on the form would not fire their change events.
        model.beginInit();
        try {
            fillExpenseEntryDefaultValue(model, rowIndex, tripIndex);
        } finally {
            model.endInit();
        }
    }

    /**
     * Fills each detail field only when it is null (or zero for the rate and tax rate). Currency
     * is set first because the rate lookup below reads the detail currency.
     */
    private void fillExpenseEntryDefaultValue(IDataModel model, int rowIndex, int tripIndex) {
        if (model.getValue("entrycurrency", rowIndex, tripIndex) == null) {
            model.setValue("entrycurrency", model.getValue("currency"), rowIndex, tripIndex);
        }
        BigDecimal rate = (BigDecimal) model.getValue("exchangerate", rowIndex, tripIndex);
        // A zero rate counts as unset. The rate is looked up from the detail currency to the
        // header currency for the bill's company, and a null result falls back to 1.
        if (rate == null || rate.signum() == 0) {
            BigDecimal newRate = CommonServiceHelper.getExchangeRateFromSysParams(
                    ErCommonUtils.getPk(model.getValue("entrycurrency", rowIndex, tripIndex)), ErCommonUtils.getPk(model.getValue("currency")),
                    ErCommonUtils.getPk(model.getValue("company")), model, null, 0);
            model.setValue("exchangerate", newRate == null ? BigDecimal.ONE : newRate, rowIndex, tripIndex);
        }
        if (model.getValue("detailquotetype", rowIndex, tripIndex) == null) {
            model.setValue("detailquotetype", "0", rowIndex, tripIndex);
        }
        // Each pair is {trip field, detail field}: copy[0] is read on the trip row and copy[1] is
        // written on the detail row. handleExpenseFieldDefaultValue uses the same table, so a new
        // pair must be added in both places.
        String[][] copies = {{"entrycostdept", "travelcostdept"}, {"entrycostcompany", "travelcostcompany"},
            {"std_entrycostcenter", "travelcostcenter"}, {"triphappendate", "travelhappendate"}, {"tripexpenseitem", "travelexpenseitem"}};
        for (String[] copy : copies) {
            if (model.getValue(copy[1], rowIndex, tripIndex) == null) {
                model.setValue(copy[1], model.getValue(copy[0], tripIndex), rowIndex, tripIndex);
            }
        }
        DynamicObjectCollection detailTravelers = (DynamicObjectCollection) model.getValue("trip2travelers", rowIndex, tripIndex);
        if (detailTravelers == null || detailTravelers.isEmpty()) {
            // The trip's travelers are passed as an array of user ids built by travelerIds, not as
            // the trip's collection itself.
            model.setValue("trip2travelers", travelerIds(model.getValue("travelers", tripIndex)), rowIndex, tripIndex);
        }
        DynamicObject item = (DynamicObject) model.getValue("expenseitem", rowIndex, tripIndex);
        BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex, tripIndex);
        // The tax rate is taken from the expense item only when the detail has an item and its
        // rate is blank or zero, so a rate typed by the user stays.
        if (item != null && (taxRate == null || taxRate.signum() == 0)) {
            model.setValue("taxrate", item.getBigDecimal("taxrate"), rowIndex, tripIndex);
        }
    }

    /** 行程金额：tripamount、tripappamount 取该行程明细 entryamount、entryappamount 的合计；行号无效时取当前行程。 */
    default void updateTripEntryAmount(IDataModel model, int tripIndex) {
        // A negative index, such as -1 from a caller without a row, falls back to the focused trip
        // row.
        AmountChangeUtil.updateTripEntryAmount(model, tripIndex < 0 ? model.getEntryCurrentRowIndex("tripentry") : tripIndex);
    }

    /** 行程字段变化后，该行程所有明细的对应字段取同一值（多选基础资料按其主键）。 */
    default void updateDetailPropertyByTripEntry(IDataModel model, String detailField, Object value, int tripIndex) {
        DynamicObject tripRow = model.getEntryRowEntity("tripentry", tripIndex);
        if (tripRow == null) {
            return;
        }
        // Multi-basedata values are turned into id arrays; any other value, such as basedata or a
        // date, is written as given to each detail of the trip. A missing trip row does nothing.
        Object detailValue = value instanceof DynamicObjectCollection ? travelerIds(value) : value;
        for (int j = 0; j < tripRow.getDynamicObjectCollection("entryentity").size(); j++) {
            model.setValue(detailField, detailValue, j, tripIndex);
        }
    }

    /** 原币报销金额变化：核定的原币金额同报销金额，再折算本位币金额。 */
    default void orientryamountChange(IFormView view, ChangeData changeData) {
        int row = changeData.getRowIndex();
        int trip = changeData.getParentRowIndex();
        // The approved amount is overwritten on every change of the claimed amount, so a
        // hand-edited approved amount is lost. Both converted amounts are then recomputed from the
        // row's own rate.
        view.getModel().setValue("orientryappamount", changeData.getNewValue(), row, trip);
        calcuReimburseAmount(view, row, trip);
    }

    /** 原币核定金额变化：折算本位币核定金额 entryappamount。 */
    default void orientryAppAmountChange(IFormView view, String fieldName, ChangeData changeData) {
        IDataModel model = view.getModel();
        int row = changeData.getRowIndex();
        int trip = changeData.getParentRowIndex();
        // The amount is read back from the model under fieldName rather than taken from
        // changeData, so the caller decides which original field drives entryappamount.
        model.setValue("entryappamount", toLocal(model, (BigDecimal) model.getValue(fieldName, row, trip), row, trip), row, trip);
    }

    /** 明细汇率下的本位币报销金额与核定金额。 */
    default void calcuReimburseAmount(IFormView view, int rowIndex, int tripIndex) {
        IDataModel model = view.getModel();
        // Example: orientryamount 100 at rate 7 with quote type "0" gives 700.00 at the header
        // currency's precision; with quote type "1" it gives 100 / 7 = 14.29.
        model.setValue("entryamount", toLocal(model, (BigDecimal) model.getValue("orientryamount", rowIndex, tripIndex), rowIndex, tripIndex),
                rowIndex, tripIndex);
        model.setValue("entryappamount", toLocal(model, (BigDecimal) model.getValue("orientryappamount", rowIndex, tripIndex), rowIndex, tripIndex),
                rowIndex, tripIndex);
    }

    /** 一个明细的汇率变化后，所有行程中同币别的明细取同一汇率。 */
    default void setAllDetailEntryExchangeRate(IFormView view, ChangeData changeData) {
        IDataModel model = view.getModel();
        int row = changeData.getRowIndex();
        int trip = changeData.getParentRowIndex();
        // The changed row's currency is the key. A row without a currency updates nothing, and the
        // changed row itself is rewritten with the same rate.
        Long currencyId = ErCommonUtils.getPk(model.getValue("entrycurrency", row, trip));
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            DynamicObjectCollection details = model.getEntryRowEntity("tripentry", i).getDynamicObjectCollection("entryentity");
            for (int j = 0; j < details.size(); j++) {
                // Example: if the rate of a USD detail changes, every USD detail in every trip
                // gets that rate, while CNY details keep theirs.
                if (currencyId != null && currencyId.equals(ErCommonUtils.getPk(details.get(j).get("entrycurrency")))) {
                    model.setValue("exchangerate", changeData.getNewValue(), j, i);
                }
            }
        }
    }

    /** 税额变化：不含税金额 = 原币报销金额 - 税额；抵扣（offset）的明细可抵扣税额即税额，否则为 0。 */
    default void taxamountChange(IFormView view, String fieldName, ChangeData changeData) {
        IDataModel model = view.getModel();
        int row = changeData.getRowIndex();
        int trip = changeData.getParentRowIndex();
        BigDecimal tax = (BigDecimal) model.getValue(fieldName, row, trip);
        BigDecimal ori = (BigDecimal) model.getValue("orientryamount", row, trip);
        // Example: original amount 113 and tax 13 give a tax-free amount of 100, and a deductible
        // tax of 13 when offset is true or 0 when it is false. The original amount, tax and offset
        // must all be set.
        model.setValue("notaxamount", ori.subtract(tax), row, trip);
        model.setValue("deductibletax", (Boolean) model.getValue("offset", row, trip) ? tax : BigDecimal.ZERO, row, trip);
    }

    /** 抵扣标记变化：可抵扣税额随之取税额或 0。 */
    default void offSetChange(IFormView view, String fieldName, ChangeData changeData) {
        IDataModel model = view.getModel();
        int row = changeData.getRowIndex();
        int trip = changeData.getParentRowIndex();
        boolean offset = (Boolean) model.getValue(fieldName, row, trip);
        model.setValue("deductibletax", offset ? model.getValue("taxamount", row, trip) : BigDecimal.ZERO, row, trip);
    }

    /** 可抵扣税额变化：表头发票抵扣金额 invoiceoffsetamount 为所有明细可抵扣税额之和。 */
    default void deductibletaxChange(IFormView view, ChangeData changeData) {
        IDataModel model = view.getModel();
        // The header total is rebuilt from all trips each time instead of adjusted by the change,
        // so changeData is not read.
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject trip : model.getEntryEntity("tripentry")) {
            total = total.add(AmountUtils.getEntryAmount(trip.getDynamicObjectCollection("entryentity"), "deductibletax"));
        }
        model.setValue("invoiceoffsetamount", total);
    }

    /**
     * 费用项目变化：税率取费用项目的税率，抵扣标记取费用项目的"可抵扣"（isoffset）；清空费用项目时两者不变。
     */
    default void expenseitemChange(IFormView view, ChangeData changeData) {
        DynamicObject item = (DynamicObject) changeData.getNewValue();
        // Clearing the expense item returns at once, keeping the previous tax rate and offset.
        if (item == null) {
            return;
        }
        IDataModel model = view.getModel();
        int row = changeData.getRowIndex();
        int trip = changeData.getParentRowIndex();
        model.setValue("taxrate", item.getBigDecimal("taxrate"), row, trip);
        model.setValue("offset", item.getBoolean("isoffset"), row, trip);
    }

    /**
     * 删除空行程：没有出发地、目的地、开始日期，其明细也没有报销金额的行程。
     */
    default void deleteNullTrip(IFormView view) {
        IDataModel model = view.getModel();
        // Indices are collected first and deleted in one call, so the positions stay valid while
        // scanning.
        List<Integer> empty = new ArrayList<>();
        DynamicObjectCollection trips = model.getEntryEntity("tripentry");
        for (int i = 0; i < trips.size(); i++) {
            DynamicObject trip = trips.get(i);
            // allMatch on an empty stream is true, so a trip with no details counts as having no
            // amount.
            boolean noAmount = trip.getDynamicObjectCollection("entryentity").stream()
                    .allMatch(d -> d.getBigDecimal("orientryamount").signum() == 0);
            // All four conditions must hold; a trip with only a date, or only an amount, is kept.
            if (trip.get("from") == null && trip.get("to") == null && trip.get("startdate") == null && noAmount) {
                empty.add(i);
            }
        }
        if (!empty.isEmpty()) {
            model.deleteEntryRows("tripentry", empty.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /** 明细上空着的行程字段（费用承担部门、公司、成本中心、发生日期、费用项目、出差人）取所在行程的值。 */
    default void handleExpenseFieldDefaultValue(IDataModel model) {
        String[][] copies = {{"entrycostdept", "travelcostdept"}, {"entrycostcompany", "travelcostcompany"},
            {"std_entrycostcenter", "travelcostcenter"}, {"triphappendate", "travelhappendate"}, {"tripexpenseitem", "travelexpenseitem"}};
        // Values are read from the data entities, but writes go through model.setValue with
        // (detail, trip) indices so the form sees them.
        DynamicObjectCollection trips = model.getEntryEntity("tripentry");
        for (int i = 0; i < trips.size(); i++) {
            DynamicObject trip = trips.get(i);
            DynamicObjectCollection details = trip.getDynamicObjectCollection("entryentity");
            for (int j = 0; j < details.size(); j++) {
                for (String[] copy : copies) {
                    // Only a non-null trip value is copied, so a blank trip field never clears a
                    // detail.
                    if (details.get(j).get(copy[1]) == null && trip.get(copy[0]) != null) {
                        model.setValue(copy[1], trip.get(copy[0]), j, i);
                    }
                }
                // An empty detail traveler list takes the trip's travelers; a non-empty one is
                // left alone.
                if (details.get(j).getDynamicObjectCollection("trip2travelers").isEmpty()) {
                    model.setValue("trip2travelers", travelerIds(trip.get("travelers")), j, i);
                }
            }
        }
    }

    /**
     * 明细的额度控制部门 quotadept：可报销额度受控（isreimburseamountctl）的差旅费用项目按表头的差旅额度控制部门，
     * 其它按明细的费用承担部门。
     */
    default void setQuotaDeptId(IDataModel model, int tripIndex, int rowIndex) {
        DynamicObject item = (DynamicObject) model.getValue("travelexpenseitem", rowIndex, tripIndex);
        // With no expense item, the detail is treated as not controlled and uses its own cost
        // department.
        boolean controlled = item != null && item.getBoolean("isreimburseamountctl");
        model.setValue("quotadept", controlled ? model.getValue("quotactldept") : model.getValue("travelcostdept", rowIndex, tripIndex),
                rowIndex, tripIndex);
    }

    /** 冲借款、关联申请的单号链接：以查看状态打开借款单或申请单。 */
    default void linkClick(IFormView view, HyperLinkClickEvent event) {
        IDataModel model = view.getModel();
        int row = event.getRowIndex();
        BillShowParameter parameter = new BillShowParameter();
        if ("loanbillno".equals(event.getFieldName())) {
            // A blank source bill type opens the daily loan bill form. The loan id is passed as
            // stored, while the application id goes through getPk first.
            String billType = (String) model.getValue("srcbilltype", row);
            parameter.setFormId(billType == null || billType.isEmpty() ? "er_dailyloanbill" : billType);
            parameter.setPkId(model.getValue("loanbillid", row));
        } else if ("applybillno".equals(event.getFieldName())) {
            parameter.setFormId((String) model.getValue("sourceapplybilltype", row));
            parameter.setPkId(ErCommonUtils.getPk(model.getValue("sourceapplybillid", row)));
        } else {
            // Clicks on any other field open nothing.
            return;
        }
        // Both links open in view status in a new main tab.
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * A value counts as empty when it is null or an empty collection, which covers a
     * multi-basedata field with no rows. A null new value never writes.
     */
    private static void setIfEmpty(IDataModel model, String field, Object value, int row) {
        Object current = model.getValue(field, row);
        if (value != null && (current == null || current instanceof Collection && ((Collection<?>) current).isEmpty())) {
            model.setValue(field, value, row);
        }
    }

    /** The user ids of a multi-basedata value, for setting it on another multi-basedata field. */
    private static Long[] travelerIds(Object travelers) {
        // Each row's fbasedataid_id is turned into a Long. A non-collection input such as null
        // yields an empty array, which writes an empty traveler list.
        List<Long> ids = new ArrayList<>();
        if (travelers instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) travelers) {
                ids.add(ErCommonUtils.getPk(row.get("fbasedataid_id")));
            }
        }
        return ids.toArray(new Long[0]);
    }

    /** An original amount of a detail row in the bill currency: its rate and quote type, the bill currency's precision. */
    private static BigDecimal toLocal(IDataModel model, BigDecimal amount, int rowIndex, int tripIndex) {
        // The rate and quote type come from the detail row, and the precision comes from the
        // header currency, so every converted amount is rounded to bill currency digits.
        BigDecimal rate = (BigDecimal) model.getValue("exchangerate", rowIndex, tripIndex);
        return AmountUtils.getCurrencyAmount(amount, rate, AmountUtils.getCurrencyPrecision(model, "currency"),
                (String) model.getValue("detailquotetype", rowIndex, tripIndex));
    }
}
