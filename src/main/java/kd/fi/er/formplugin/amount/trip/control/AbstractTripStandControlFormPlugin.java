/*
 * Keeps the travel-standard values of each expense detail row, which sits under a trip row, in
 * step with the bill: standard currency, exchange rates, standard and high-season days, standard
 * amount and remaining distance, with the figures coming from TripStandardUtils. Whether any of
 * this runs depends on getOpenTripStand, which is computed once from the bill's company and cached
 * until setOpenTripStandNull clears it. The common* methods override no event, so they act only
 * when called, for example from a subclass's create, bind or callback handler. propertyChanged
 * recomputes controlamt for one detail whenever one of its dimension or formula fields changes.
 */
package kd.fi.er.formplugin.amount.trip.control;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.tripstd.TripStandardUtils;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.amount.trip.control.template.FireRefreshTripStandFormPluginContext;

/**
 * 差旅标准控制插件基类：行程（tripentry）下的费用明细（entryentity）按差旅标准计算标准币别、汇率、
 * 标准天数、旺季天数、标准金额和剩余里程（计算见 TripStandardUtils）。启用与否按单据公司的参数，
 * 维度字段（费用项目、出差地区、标准币别）或公式字段（天数、里程）改变时重算该明细的标准金额。
 */
public abstract class AbstractTripStandControlFormPlugin extends AbstractBillPlugIn {

    /**
     * Logger named after the concrete subclass, since getClass() is used instead of this class
     * literal.
     */
    protected Log log = LogFactory.getLog(getClass());

    /** 影响标准取数的明细字段 */
    private static final Set<String> DIMENSION_FIELDS = new HashSet<>(Arrays.asList("expenseitem", "triparea", "stdentrycurrency"));
    /** 标准金额公式中的明细字段 */
    private static final Set<String> FORMULA_FIELDS = new HashSet<>(Arrays.asList("caldaycount", "highseasondaycount", "distance"));
    /** 客户端回调 "Re:{d:明细行,t:行程}" 要求重算标准，-1 为全部 */
    private static final Pattern REFRESH_CALLBACK = Pattern.compile("Re:\\{d:(-?\\d+),t:(-?\\d+)}");

    /**
     * Cached flag per plugin instance: null means not yet read for the current company.
     */
    private Boolean openTripStand;

    /**
     * Runs the base handling first, then recomputes controlamt only when standards are on and the
     * changed field is a detail-level dimension or formula field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is examined, so a batch change affecting several rows
        // recomputes only the first row.
        ChangeData changeData = e.getChangeSet()[0];
        // A parent row index of 0 or more means the change happened in a detail row under a trip;
        // header fields give a negative parent index and are skipped.
        if (getOpenTripStand() && changeData.getParentRowIndex() >= 0 && (dimensionsChanged(e) || formulaFieldsChanged(e))) {
            // The new standard amount is written to the very detail that changed, addressed by its
            // row and parent trip index.
            getModel().setValue("controlamt", TripStandardUtils.getControlAmt(getModel(), changeData.getRowIndex(), changeData.getParentRowIndex()),
                changeData.getRowIndex(), changeData.getParentRowIndex());
        }
    }

    /** 新单：记下公司的标准参数，启用时为已有明细行算出标准 */
    protected void commonAfterCreateNewData() {
        // The flag is stored on the bill first, so isopentripstd is set even when standards are
        // off and no refresh follows.
        setStdControlSystemParam(getModel());
        if (getOpenTripStand()) {
            // -1, -1 asks for every detail of every trip to be recalculated.
            new FireRefreshTripStandFormPluginContext(getView()).refresh(-1, -1);
        }
    }

    /** 显示单据：记下公司的标准参数 */
    protected void commonAfterBindData() {
        setStdControlSystemParam(getModel());
    }

    /** 客户端回调 "Re:{d:x,t:y}"：标准启用时重算行程 y 的明细 x（-1 为全部）的标准，再算剩余里程 */
    protected void commonClientCallBack(ClientCallBackEvent e) {
        // String.valueOf turns a null name into "null", which does not match, so such callbacks
        // are ignored.
        Matcher matcher = REFRESH_CALLBACK.matcher(String.valueOf(e.getName()));
        // matches() needs the whole name to fit, so "Re:{d:2,t:0}" triggers a refresh of detail 2
        // of trip 0, while any extra text makes it not match.
        if (matcher.matches() && getOpenTripStand()) {
            // A digit run too long for int makes parseInt throw a NumberFormatException; the
            // remaining distance is recalculated only after the refresh.
            new FireRefreshTripStandFormPluginContext(getView()).refresh(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
            showBalaceDistance(getView());
        }
    }

    /** 单据公司是否启用差旅标准；按公司缓存，公司改变时先 setOpenTripStandNull */
    protected boolean getOpenTripStand() {
        // Read once from the company on the bill; a later company change keeps the old answer
        // until setOpenTripStandNull resets the cache.
        if (openTripStand == null) {
            openTripStand = TripStandardUtils.isOpenTripStand(ErCommonUtils.getPk(getModel().getValue("company")));
        }
        return openTripStand;
    }

    protected void setOpenTripStandNull() {
        openTripStand = null;
    }

    /** 单据上记下公司是否启用差旅标准（isopentripstd） */
    protected void setStdControlSystemParam(IDataModel model) {
        // Forms without an isopentripstd field are left untouched instead of failing on setValue.
        if (model.getProperty("isopentripstd") != null) {
            model.setValue("isopentripstd", getOpenTripStand());
        }
    }

    /** 标准未启用：清空所有明细的标准值和超标标记 */
    protected void clearTripStand() {
        // Values are written on the row objects directly rather than through model.setValue, and
        // updateView then refreshes the trip grid so it shows them.
        for (DynamicObject trip : getModel().getEntryEntity("tripentry")) {
            for (DynamicObject detail : trip.getDynamicObjectCollection("entryentity")) {
                detail.set("stdentrycurrency", null);
                for (String field : new String[]{"stdexchangerate", "oristdexchangerate", "controlamt", "curcontrolamt", "entryappamountstd",
                    "balancedistance"}) {
                    detail.set(field, BigDecimal.ZERO);
                }
                // The over-standard flag is reset to the string "0" and its description to empty.
                detail.set("isover", "0");
                detail.set("overdesc", "");
            }
        }
        getView().updateView("tripentry");
    }

    /** 单据适用的单据设置规则（er_billsettingrule：单据 billformid，公司 company 或空），没有时为 null */
    protected DynamicObject getBillSettingRuleInfo() {
        // Loads rules for this form that belong either to the bill's company or to no company.
        Long company = ErCommonUtils.getPk(getModel().getValue("company"));
        DynamicObject[] rules = BusinessDataServiceHelper.load("er_billsettingrule", "id,company,title,entryentity", new QFilter[]{
            new QFilter("billformid", "=", getView().getEntityId()), new QFilter("company", "=", company).or("company", "is null", null)});
        DynamicObject found = null;
        // A company-specific rule wins over a general one: for [general A, company B] or [company
        // B, general A] the result is B; with only general rules the first loaded is kept, and
        // with several company rules the last one wins.
        for (DynamicObject rule : rules) {
            if (found == null || ErCommonUtils.getPk(rule.get("company")) != null) {
                found = rule;
            }
        }
        return found;
    }

    /** 显示剩余里程：重算后，有里程标准的明细时显示剩余里程列 */
    protected void showBalaceDistance(IFormView view) {
        // Distances are recalculated first, so visibility reflects the values just written.
        calculateBalaceDistance(view);
        boolean visible = false;
        IDataModel model = view.getModel();
        // getOpenTripStand sits in the loop condition, so when standards are off no row is checked
        // and the column is hidden.
        for (int trip = 0; getOpenTripStand() && trip < model.getEntryRowCount("tripentry"); trip++) {
            for (int detail = 0; detail < TripStandardUtils.getDetailCount(model, trip); detail++) {
                // OR-accumulates: one detail with a distance standard is enough to show the column
                // for the whole grid.
                visible |= TripStandardUtils.getBalanceDistance(model, detail, trip) != null;
            }
        }
        view.setVisible(visible, "balancedistance");
    }

    /** 重算所有明细的剩余里程（标准启用时） */
    protected void calculateBalaceDistance(IFormView view) {
        IDataModel model = view.getModel();
        for (int trip = 0; getOpenTripStand() && trip < model.getEntryRowCount("tripentry"); trip++) {
            for (int detail = 0; detail < TripStandardUtils.getDetailCount(model, trip); detail++) {
                calculateEntryBalaceDistance(view, detail, trip);
            }
        }
    }

    /** 重算一条明细的剩余里程，没有里程标准时为 0 */
    protected void calculateEntryBalaceDistance(IFormView view, int detailIndex, int tripIndex) {
        // A detail without a distance standard gets zero instead of null.
        BigDecimal balance = TripStandardUtils.getBalanceDistance(view.getModel(), detailIndex, tripIndex);
        view.getModel().setValue("balancedistance", balance == null ? BigDecimal.ZERO : balance, detailIndex, tripIndex);
    }

    /** 行程日期改变：日期带到行程的每条明细 */
    protected void tripDateChange(IFormView view, int tripIndex) {
        IDataModel model = view.getModel();
        Object startDate = model.getValue("startdate", tripIndex);
        Object endDate = model.getValue("enddate", tripIndex);
        // Each detail of the trip takes the trip's own dates, null included.
        for (int detail = 0; detail < TripStandardUtils.getDetailCount(model, tripIndex); detail++) {
            model.setValue("trip2startdate", startDate, detail, tripIndex);
            model.setValue("trip2enddate", endDate, detail, tripIndex);
        }
    }

    /** 目的地改变：行程及其明细的出差地区取公司可用的、包含目的地城市的地区 */
    protected void tripToChange(IFormView view, DynamicObject to, int tripIndex) {
        setTripArea(view.getModel(), to, tripIndex, ErCommonUtils.getPk(view.getModel().getValue("company")));
    }

    /** 公司改变：按新公司重取每个行程的出差地区 */
    protected void refreshAllTripEntryTripArea(IFormView view, Object company) {
        IDataModel model = view.getModel();
        for (int trip = 0; trip < model.getEntryRowCount("tripentry"); trip++) {
            // Each trip's destination is read back from the row, so the areas are rebuilt for the
            // new company even if no destination changed.
            setTripArea(model, (DynamicObject) model.getValue("to", trip), trip, ErCommonUtils.getPk(company));
        }
    }

    private void setTripArea(IDataModel model, DynamicObject to, int tripIndex, Long companyId) {
        // When no area contains the destination city for the company, area is null and the trip
        // and all its details get their area cleared.
        DynamicObject area = new ErTripStdServiceImp().getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(to), companyId);
        Object areaId = area == null ? null : area.getPkValue();
        // The trip row is set before its details, which then receive the same area id.
        model.setValue("tripentryarea", areaId, tripIndex);
        for (int detail = 0; detail < TripStandardUtils.getDetailCount(model, tripIndex); detail++) {
            model.setValue("triparea", areaId, detail, tripIndex);
        }
    }

    /** 重算行程所有明细的标准天数和旺季天数 */
    protected void calStdDayAndHighDayByTrip(int tripIndex) {
        for (int detail = 0; detail < TripStandardUtils.getDetailCount(getModel(), tripIndex); detail++) {
            calStdDayHighDay(detail, tripIndex);
        }
    }

    /** 重算一条明细的标准天数和旺季天数 */
    protected void calStdDayHighDay(int rowIndex, int parentIndex) {
        // Standard days are written before the high-season days for the same detail are
        // recalculated.
        getModel().setValue("caldaycount", getStdDay(rowIndex, parentIndex), rowIndex, parentIndex);
        calHighDay(rowIndex, parentIndex);
    }

    /** 重算一条明细（-1 为行程的全部明细）的旺季天数 */
    protected void calHighDay(int rowIndex, int parentIndex) {
        // A negative rowIndex covers all details: with 3 details and rowIndex -1 the loop runs 0
        // to 2, while rowIndex 1 runs detail 1 only.
        int from = rowIndex < 0 ? 0 : rowIndex;
        int to = rowIndex < 0 ? TripStandardUtils.getDetailCount(getModel(), parentIndex) : rowIndex + 1;
        for (int detail = from; detail < to; detail++) {
            getModel().setValue("highseasondaycount", TripStandardUtils.getHighSeasonDay(getModel(), detail, parentIndex), detail, parentIndex);
        }
    }

    /** 按行程日期和费用项目计算的标准天数 */
    protected BigDecimal getStdDay(int rowIndex, int parentIndex) {
        return TripStandardUtils.getStdDay(getModel(), rowIndex, parentIndex);
    }

    /** 设置一条明细（-1 为行程的全部明细）的标准币别 */
    protected void setStdentryCurrency(IDataModel model, int rowIndex, int parentIndex) {
        // Same range rule as calHighDay: a negative rowIndex means every detail of the trip.
        int from = rowIndex < 0 ? 0 : rowIndex;
        int to = rowIndex < 0 ? TripStandardUtils.getDetailCount(model, parentIndex) : rowIndex + 1;
        for (int detail = from; detail < to; detail++) {
            model.setValue("stdentrycurrency", TripStandardUtils.getStdCurrency(model, detail, parentIndex), detail, parentIndex);
        }
    }

    /** 标准汇率：标准币别到单据币别；汇率表没有时恢复原标准币别 */
    protected void calStdexchangerate(IDataModel model, Object oldValue, Object newValue, int rowIndex, int parentIndex) {
        // The rate runs from the new standard currency to the bill's header currency.
        BigDecimal rate = TripStandardUtils.getRate(newValue, model.getValue("currency"));
        if (rate == null) {
            // The old currency is put back between beginInit and endInit so the restore is not
            // handled as a fresh edit; stdexchangerate keeps its previous value.
            model.beginInit();
            model.setValue("stdentrycurrency", oldValue, rowIndex, parentIndex);
            model.endInit();
            return;
        }
        model.setValue("stdexchangerate", rate, rowIndex, parentIndex);
    }

    /** 明细币别到标准币别的汇率（汇率表没有时不变） */
    protected void calOriStdexchangerate(IDataModel model, int rowIndex, int parentIndex) {
        BigDecimal rate = TripStandardUtils.getRate(model.getValue("entrycurrency", rowIndex, parentIndex),
            model.getValue("stdentrycurrency", rowIndex, parentIndex));
        // When there is no rate, the previous oristdexchangerate stays on the row.
        if (rate != null) {
            model.setValue("oristdexchangerate", rate, rowIndex, parentIndex);
        }
    }

    /** 本位币标准金额 = 标准金额 × 标准汇率 */
    protected void calCurControlAmt(IDataModel model, int rowIndex, int parentIndex) {
        // Both values are cast to BigDecimal, so a field of any other type makes the cast throw.
        model.setValue("curcontrolamt", TripStandardUtils.multiply((BigDecimal) model.getValue("controlamt", rowIndex, parentIndex),
            (BigDecimal) model.getValue("stdexchangerate", rowIndex, parentIndex)), rowIndex, parentIndex);
    }

    /** 标准币别的申请金额 = 原币申请金额 × 原币到标准币别的汇率 */
    protected void calEntryAppAmountStd(IDataModel model, int rowIndex, int parentIndex) {
        model.setValue("entryappamountstd", TripStandardUtils.multiply((BigDecimal) model.getValue("orientryappamount", rowIndex, parentIndex),
            (BigDecimal) model.getValue("oristdexchangerate", rowIndex, parentIndex)), rowIndex, parentIndex);
    }

    /**
     * The field name is lower-cased before lookup, so DIMENSION_FIELDS matching is
     * case-insensitive.
     */
    protected boolean dimensionsChanged(PropertyChangedArgs e) {
        return DIMENSION_FIELDS.contains(e.getProperty().getName().toLowerCase());
    }

    /**
     * Same case-insensitive lookup, against FORMULA_FIELDS.
     */
    protected boolean formulaFieldsChanged(PropertyChangedArgs e) {
        return FORMULA_FIELDS.contains(e.getProperty().getName().toLowerCase());
    }

    /**
     * Case-insensitive check for a change to the standard amount itself.
     */
    protected boolean controlAmtChanged(PropertyChangedArgs e) {
        return "controlamt".equalsIgnoreCase(e.getProperty().getName());
    }
}
