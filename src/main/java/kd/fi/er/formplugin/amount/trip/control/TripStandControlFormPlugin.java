/*
 * Keeps a travel form's trip rows ("tripentry") and their nested detail rows ("entryentity") in
 * line with travel standards while the user edits. Form lifecycle events, grid binding, field
 * changes and row adds or deletes all call helpers inherited from the base plugin, which
 * recalculate standard days, high-season days, exchange rates, control amounts and remaining
 * distance. Page rules then decide which detail-grid columns are hidden, using the company's
 * control levels and the "TravelCurrencyControl" setting. On submit, detail rows are summed per
 * traveller and dimension key; over-standard rows get isover set to "1", and the submit is
 * cancelled when error messages come back. Several methods read the model's current trip row, so
 * code that moves it must put it back.
 */
package kd.fi.er.formplugin.amount.trip.control;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EmbedSubEntryGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.formplugin.amount.trip.control.template.FireRefreshTripStandFormPluginContext;
import kd.fi.er.formplugin.web.tripstandard.BeforeMulSeatgradeF7SelectListener;
import kd.fi.er.formplugin.web.tripstandard.util.TripVehicleStandardUtils;
import kd.fi.er.opplugin.amount.trip.control.DimensionMonster;
import kd.fi.er.opplugin.amount.trip.control.SumCheckValidateMonster;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

import org.apache.commons.lang.StringUtils;

/**
 * Implements EntryGridBindDataListener so the detail grid can call entryGridBindData once
 * initialize has registered this plugin on it.
 */
public class TripStandControlFormPlugin extends AbstractTripStandControlFormPlugin implements EntryGridBindDataListener {

    /**
     * ORs the six lowest bits together, giving 63. overDescPageRule passes this as the "vi" column
     * property to show the overdesc column, and passes false to hide it.
     */
    private final static int ALL_VISIBLE = 1 | 2 | 4 | 8 | 16 | 32;
    private static Log logger = LogFactory.getLog(TripStandControlFormPlugin.class);
    /**
     * Callback id checked in confirmCallBack. A confirm box opened with this id closes the view
     * when it is answered.
     */
    private static final String CLOSECONFIRM = "close";

    /**
     * Registers this plugin as the bind-data listener of the detail grid. The null check leaves
     * forms without an "entryentity" control unaffected.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 监听分录数据绑定事件
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * The seat-grade F7 listener receives the detail entry key and the expense item field key, so
     * it can relate the seat-grade field to the current detail row's expense item.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit mulSeatGrade = this.getView().getControl("mulseatgrade");
        if (mulSeatGrade != null) {
            mulSeatGrade.addBeforeF7SelectListener(new BeforeMulSeatgradeF7SelectListener("entryentity", "expenseitem"));
        }
    }

    /**
     * Runs every time the detail grid binds data. Remaining distance and currency column
     * visibility are therefore applied again on each bind, not only in afterBindData.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        log.info("走了entryGridBindData");
        EntryGridBindDataListener.super.entryGridBindData(e);
        showBalaceDistance(this.getView());
        currencyControlPageRule();

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        commonAfterCreateNewData();
        // Dimension fields are checked only when trip standard control is open for the form.
        if (getOpenTripStand()) {
            this.checkDimensionFields();
        }
    }

    private void checkDimensionFields() {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
       // Only the "close" callback closes the view. Other callback ids are left to the superclass.
       if (CLOSECONFIRM.equals(messageBoxClosedEvent.getCallBackId())){
           this.getView().close();
       }
    }

    /**
     * The bill setting rules set the title, field names, hidden fields, required fields and locks
     * first. pageRules runs after them, so its column hiding is applied last.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        commonAfterBindData();
        BillSettingRuleUtil.setFormTitleForPC(this.getBillSettingRuleInfo(), this.getView());
        BillSettingRuleUtil.setFieldNameForPC(this.getBillSettingRuleInfo(), this.getView());
        BillSettingRuleUtil.setFieldHidden(this.getBillSettingRuleInfo(), this.getView());
        BillSettingRuleUtil.setFieldMustInput(this.getBillSettingRuleInfo(), this.getView());
        BillSettingRuleUtil.setFieldLock(this.getBillSettingRuleInfo(), this.getView());
        pageRules();
        // When the data entity was created by a push and changed, standard and high-season days
        // are recalculated for every trip, because -1 means all trips.
        if (this.getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            fixContinuousTripDays(-1);
        }
        calculateBalaceDistance(this.getView());
        // The iscurrency field is shown and reset to false only when the "UnifiedTravel" setting
        // equals "false", ignoring case. A missing value or any other value leaves the field as it
        // is.
        String unifiedTravel = ErStdConfig.get("UnifiedTravel");
        if(Boolean.FALSE.toString().equalsIgnoreCase(unifiedTravel)){
            this.getView().setVisible(true,"iscurrency");
            this.getModel().setValue("iscurrency",false);
        }
    }


    /**
     * The overdesc column is shown when stdover is true, or when the bill status is "A" or "D" and
     * some detail row is flagged over. Example: with status "B" and stdover false, the column is
     * hidden even if rows have isover "1". Because of short-circuiting, existOverStdEntry only
     * runs for statuses "A" and "D".
     */
    private void pageRules() {
        //币种页面规则
        currencyControlPageRule();
        //超标提示规则
        if (Boolean.TRUE.equals(getModel().getValue("stdover"))
            ||(
                ("A".equals(getModel().getValue("billstatus"))
                || "D".equals(getModel().getValue("billstatus")))
                && existOverStdEntry())) {
                overDescPageRule();
        } else {
            hiddenOverDesc();
        }
    }

    /**
     * Hides overdesc only when the detail control is an EmbedSubEntryGrid. Any other control type
     * is left unchanged.
     */
    private void hiddenOverDesc() {
        Control entryEntity = this.getView().getControl("entryentity");
        if (entryEntity instanceof EmbedSubEntryGrid) {
            EmbedSubEntryGrid cardEntry = (EmbedSubEntryGrid) entryEntity;
            cardEntry.setColumnProperty("overdesc", "vi", false);
        }
    }

    /**
     * Visits every trip row and makes it current, so getEntryRowCount("entryentity") returns that
     * trip's detail count. It then checks isover at (j, i). Both exits restore the trip row that
     * was current on entry; without that, the user's selected trip would change as a side effect.
     */
    private boolean existOverStdEntry() {
        int rowCount = getModel().getEntryRowCount("tripentry");
        int tripIndex = getModel().getEntryCurrentRowIndex("tripentry");
        for (int i = 0; i < rowCount; i++) {
            this.getModel().setEntryCurrentRowIndex("tripentry", i);
            int detailRowCount = getModel().getEntryRowCount("entryentity");
            for (int j = 0; j < detailRowCount; j++) {
                if ("1".equals(getModel().getValue("isover", j, i))) {
                    this.getModel().setEntryCurrentRowIndex("tripentry", tripIndex);
                    return true;
                }
            }
        }
        this.getModel().setEntryCurrentRowIndex("tripentry", tripIndex);
        return false;
    }

    /**
     * overdesc becomes visible when either the trip standard control level or the vehicle standard
     * control level for the company is DESC_CONTROL. Otherwise it is hidden.
     */
    private void overDescPageRule() {
        Control entryEntity = this.getView().getControl("entryentity");
        if (entryEntity instanceof EmbedSubEntryGrid) {
            EmbedSubEntryGrid cardEntry = (EmbedSubEntryGrid) entryEntity;
            Object company = getModel().getValue("company");
            if (ControlMethodEnum.DESC_CONTROL == SystemParamterUtil.getTripStandardControlLevel(ErCommonUtils.getPk(company))
                    || ControlMethodEnum.DESC_CONTROL == SystemParamterUtil.getVehicleStdControlLevel(ErCommonUtils.getPk(company))) {
                cardEntry.setColumnProperty("overdesc", "vi", ALL_VISIBLE);
            } else {
                cardEntry.setColumnProperty("overdesc", "vi", false);
            }
        }
    }

    /**
     * This rule only ever hides columns, so columns not named here keep whatever visibility they
     * had. With trip standard open: setting "2" hides controlamt and entryappamountstd; "3" hides
     * curcontrolamt; any other value, including "1" or none, hides curcontrolamt,
     * entryappamountstd and stdentrycurrency. With trip standard closed, the three amount columns
     * are hidden.
     */
    private void currencyControlPageRule() {
        Control entryEntity = this.getView().getControl("entryentity");
        if (entryEntity instanceof EmbedSubEntryGrid) {
            EmbedSubEntryGrid cardEntry = (EmbedSubEntryGrid) entryEntity;
            if (this.getOpenTripStand()) {
                Object travelCurrencyControl = ErStdConfig.get("TravelCurrencyControl");
                if ("2".equals(travelCurrencyControl)) {
                    cardEntry.setColumnProperty("controlamt", "vi", false);
                    cardEntry.setColumnProperty("entryappamountstd","vi",false);
                } else if ("3".equals(travelCurrencyControl)) {
                    cardEntry.setColumnProperty("curcontrolamt", "vi", false);
                } else {
                    cardEntry.setColumnProperty("curcontrolamt", "vi", false);
                    cardEntry.setColumnProperty("entryappamountstd","vi",false);
                    cardEntry.setColumnProperty("stdentrycurrency", "vi", false);
                }
            } else {
                cardEntry.setColumnProperty("controlamt", "vi", false);
                cardEntry.setColumnProperty("curcontrolamt", "vi", false);
                cardEntry.setColumnProperty("entryappamountstd","vi",false);
            }
        }
    }

    /**
     * Only the first ChangeData in the change set is read. All row indexes and values below come
     * from it, and rowIndex is a trip row or a detail row depending on which field changed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int parentIndex = e.getChangeSet()[0].getParentRowIndex();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        // 公司变化时重新加载管控参数并刷新行程标准
        if ("company".equals(propName)) {

            // The open-trip-standard flag is reset and the control parameters are reloaded before
            // getOpenTripStand is read below, so that call reflects the newly chosen company.
            setOpenTripStandNull();
            setStdControlSystemParam(getModel());
            refreshAllTripEntryTripArea(this.getView(), newValue);

            if (getOpenTripStand()) {
                FireRefreshTripStandFormPluginContext fireRefreshTripStandContext
                    = new FireRefreshTripStandFormPluginContext(this.getView());
                fireRefreshTripStandContext.headerFieldChange();
            } else {
                clearTripStand();
            }
            pageRules();
            // Returns early, so the dimension and formula checks at the end of the method never
            // run for company changes.
            return;
        } else {
            switch (propName) {
                case "startdate":
                case "enddate":
                    // Both dates are read at rowIndex, the trip row that changed. Nothing is
                    // recalculated until both dates are filled in.
                    Date startDate = (Date) getModel().getValue("startdate", rowIndex);
                    Date endDate = (Date) getModel().getValue("enddate", rowIndex);
                    if (startDate != null && endDate != null) {
                        tripDateChange(this.getView(), rowIndex);
                        // 行程日期变化时重算标准天数和旺季天数
                        int tripIndex = getModel().getEntryCurrentRowIndex("tripentry");
                        calStdDayAndHighDayByTrip(tripIndex);
                        fixContinuousTripDays(tripIndex);
                        //计算剩余里程
                        if ("enddate".equals(propName)) {
                            // Remaining distance is recalculated for every detail row of the
                            // current trip, but only after an end date change, with standard
                            // control open and a bill status of "A" to "D".
                            if (getOpenTripStand() && ("A".equals(getModel().getValue("billstatus"))
                                || "B".equals(getModel().getValue("billstatus"))
                                || "C".equals(getModel().getValue("billstatus"))
                                || "D".equals(getModel().getValue("billstatus")))) {
                                int detailRowCount = getModel().getEntryRowCount("entryentity");
                                for (int i = 0; i < detailRowCount; i++) {
                                    calculateEntryBalaceDistance(this.getView(), i, tripIndex);
                                }
                            }
                        }
                    }
                    break;
                case "expenseitem":
                    // When the setting is "1", the standard currency follows entrycurrency instead
                    // (see that case). Otherwise the expense item sets a default standard
                    // currency.
                    if(!"1".equals(ErStdConfig.get("TravelCurrencyControl"))){
                        setStdentryCurrency(getModel(), rowIndex, parentIndex);
                    }
                    // 刷新席别
                    TripVehicleStandardUtils.refreshSeatGradeByTripExpItemChange(getModel(), oldValue, newValue, parentIndex, rowIndex);
                    // 计算标准
                    calStdDayHighDay(rowIndex, parentIndex);
                    break;
                case "to":
                    // Here rowIndex is the trip row. The default standard currency is then set
                    // with -1 as the detail row and the trip row as the parent index.
                    tripToChange(this.getView(), (DynamicObject) newValue, rowIndex);
                    if(!"1".equals(ErStdConfig.get("TravelCurrencyControl"))){
                        //根据去向设置默认标准币种
                        setStdentryCurrency(getModel(), -1, rowIndex);
                    }
                    break;
                case "tripentryarea":
                    // A trip area change recalculates high-season days with -1 as the detail row
                    // and the trip row as the parent index.
                    calHighDay(-1, rowIndex);
                    break;
                case "stdentrycurrency":
                    // The standard rate is worked out from the old and new currency first, and the
                    // original-currency standard rate after it.
                    calStdexchangerate(getModel(), oldValue, newValue, rowIndex, parentIndex);
                    calOriStdexchangerate(getModel(), rowIndex, parentIndex);
                    break;
                case "entrycurrency":
                    //币种管控配置为1时，需要联动标准币种
                    if ("1".equals(ErStdConfig.get("TravelCurrencyControl"))){
                        // With setting "1", a non-null entry currency is copied into
                        // stdentrycurrency on the same detail row. A null entry currency leaves
                        // the standard currency unchanged.
                        Object value = getModel().getValue("entrycurrency", rowIndex, parentIndex);
                        if (value != null) {
                            getModel().setValue("stdentrycurrency",value,rowIndex, parentIndex);
                        }
                    }
                    calOriStdexchangerate(getModel(), rowIndex, parentIndex);
                    break;
                case "controlamt":
                // The local control amount is recalculated from the original control amount and
                // the standard rate whenever either of them changes.
                case "stdexchangerate": // 根据原币管控金额、标准汇率，计算本位币管控金额
                    calCurControlAmt(getModel(), rowIndex, parentIndex);
                    break;
                case "orientryappamount":
                case "oristdexchangerate"://根据原币申请金额、标准原汇率计算申请本位币金额
                    calEntryAppAmountStd(getModel(), rowIndex, parentIndex);
                    break;
                case "caldaycount":
                    //参数配置为含“天数修改不可大于标准天数”
                    BigDecimal calDayCount = getStdDay(rowIndex, parentIndex);
                    if (newValue != null && ((BigDecimal) newValue).compareTo(calDayCount) > 0) {
                        boolean caldaycountchange = SystemParamterUtil.isCalDayCountChange(
                            ErCommonUtils.getPk(getModel().getValue("company")));
                        if (!caldaycountchange) {
                            getModel().setValue("caldaycount", oldValue, rowIndex, parentIndex);
                            break;
                        }
                    }
                    // High-season days are never left above the day count. Example: caldaycount
                    // set to 2 while highseasondaycount is 3 lowers highseasondaycount to 2.
                    BigDecimal highDay = (BigDecimal) getModel().getValue("highseasondaycount", rowIndex, parentIndex);
                    //标准天数小于旺季天数时，同步修改旺季天数为标准天数
                    if (newValue != null && ((BigDecimal) newValue).compareTo(highDay) < 0) {
                        getModel().setValue("highseasondaycount", newValue, rowIndex, parentIndex);
                    }
                    break;
                case "highseasondaycount":
                    // Rejects a high-season value above caldaycount by restoring the old value and
                    // showing a tip. Example: caldaycount 4 and input 5 reverts the change.
                    BigDecimal calDay = (BigDecimal) getModel().getValue("caldaycount", rowIndex, parentIndex);
                    if (newValue != null && ((BigDecimal) newValue).compareTo(calDay) > 0) {
                        getModel().setValue("highseasondaycount", oldValue, rowIndex, parentIndex);
                        getView().showTipNotification(ResManager.loadKDString(
                            "旺季天数不允许大于标准天数。", "TripHighSeasonStandardUtil_0", "fi-er-business"
                            , new Object[0]));
                    }
                    break;
                case "isover":
                    // Clearing the over flag with "0" empties overdesc on that row. Any other
                    // value runs the column visibility rule for overdesc again.
                    if ("0".equals(newValue)) {
                        getModel().setValue("overdesc", "", rowIndex, parentIndex);
                    } else {
                        overDescPageRule();
                    }
                    break;
            }
        }

        //如果影响到维度字段的更改需要忽略重算
        if (!getOpenTripStand() || dimensionsChanged(e)) {
            return;
        }
        if(formulaFieldsChanged(e)){
            showBalaceDistance(this.getView());
        }else if(controlAmtChanged(e)){

        }
    }

    /**
     * 开启行程日期管控时，重算指定行程（-1 为全部行程）相邻行程的标准天数和旺季天数
     *
     * @param tripIndex
     */
    private void fixContinuousTripDays(int tripIndex) {
        // Adjacent trips are recalculated only when trip date control is open for the company.
        boolean openTripDateControl = SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(getModel().getValue("company")));
        if (openTripDateControl) {
            int entryRowCount = getModel().getEntryRowCount("tripentry");
            if (tripIndex == -1) {
                for (int i = 0; i < entryRowCount; i++) {
                    calStdDayAndHighDayByTrip(i);
                }
            } else {
                // For a single trip the neighbours are recalculated, but the trip itself is not;
                // propertyChanged recalculates it just before calling here. Example: with 3 trips,
                // index 0 updates trip 1, index 2 updates trip 1, and index 1 updates trips 0 and
                // 2.
                if (entryRowCount > 1) {
                    if (tripIndex > 0) {
                        calStdDayAndHighDayByTrip(tripIndex - 1);
                    }
                    if (tripIndex + 1 < entryRowCount) {
                        calStdDayAndHighDayByTrip(tripIndex + 1);
                    }
                }
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Defaults are filled in before the remaining distance is shown again for an added detail
        // or trip row.
        setDetailEntryDefaultVal(e);
        if ("entryentity".equals(e.getEntryProp().getName()) || "tripentry".equals(e.getEntryProp().getName())) {
            showBalaceDistance(this.getView());
        }
    }

    /**
     * Protected so subclasses can change the defaults. For each new detail row, the standard
     * currency is set only when trip standard is open and the row has none yet, so an existing
     * value is kept. Standard and high-season days are always calculated.
     */
    protected void setDetailEntryDefaultVal(AfterAddRowEventArgs e) {
        if ("entryentity".equals(e.getEntryProp().getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                if (getOpenTripStand()
                    && getModel().getValue("stdentrycurrency", row.getRowIndex(), row.getParentRowIndex()) == null) {
                    setStdentryCurrency(getModel(), row.getRowIndex(), row.getParentRowIndex());
                }
                calStdDayHighDay(row.getRowIndex(), row.getParentRowIndex());
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        // Deleting a detail or trip row shows the remaining distance again. Deletes in other
        // entries do nothing here.
        if ("entryentity".equals(entryName) || "tripentry".equals(entryName)) {
            showBalaceDistance(this.getView());
        }
    }


    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Client callbacks go to the superclass and then to the shared handler inherited from the
        // base plugin.
        commonClientCallBack(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the submit operation is checked. The check runs when the company's
        // "tripstdsummarycheck" parameter is "yes" or "onlytrip" and the trip standard control
        // level is DESC_CONTROL.
        if (StringUtils.equals(operateKey, "submit")) {
            //超标检验
            Object value = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(getModel().getValue("company")), "tripstdsummarycheck");
            if ("yes".equals(value) || "onlytrip".equals(value)) {
                ControlMethodEnum controlMethod = SystemParamterUtil.getTripStandardControlLevel(ErCommonUtils.getPk(getModel().getValue("company")));
                if (controlMethod == ControlMethodEnum.DESC_CONTROL) {
                    DynamicObjectCollection tripEntries = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
                    for (int tripIndex = 0; tripIndex < tripEntries.size(); tripIndex++) {
                        // A new summer is created for each trip, so totals never span trips.
                        SumCheckValidateMonster sumCheckValidateMonster = new SumCheckValidateMonster(tripEntries.get(tripIndex));
                        DynamicObjectCollection detailEntries = tripEntries.get(tripIndex).getDynamicObjectCollection("entryentity");
                        for (int detailIndex = 0; detailIndex < detailEntries.size(); detailIndex++) {
                            DynamicObject detailEntry = detailEntries.get(detailIndex);
                            logger.info("detailIndex:{},desc:{}", detailIndex, detailEntry.get("overdesc"));
                            DynamicObject tripExpenseItem = detailEntry.getDynamicObject("expenseitem");
                            // Detail rows without an expense item are skipped. Each remaining row
                            // is added once per traveller name, using its dimension key and its
                            // detail index. A row with no travellers adds nothing.
                            if (tripExpenseItem != null) {
                                List<String> travels = this.getTravels(new DetailEntryDynamicObjectWrapper(detailEntry));
                                for (String username : travels) {
                                    DimensionMonster dimensionMonster = new DimensionMonster(detailEntry);
                                    sumCheckValidateMonster.append(username,
                                            dimensionMonster.getKey(),
                                            detailIndex);
                                }
                            }
                        }
                        // 校验是否超标并记录超标的分录行号
                        sumCheckValidateMonster.checkSum();
                        if (sumCheckValidateMonster.getOverStdIndexs().size() > 0) {
                            for (int i = 0; i < sumCheckValidateMonster.getOverStdIndexs().size(); i++) {
                                getModel().setValue("isover", "1", sumCheckValidateMonster.getOverStdIndexs().get(i), tripIndex);
                            }
                            // The submit is cancelled only when there are error messages, joined
                            // with line separators. An error notification appears for each such
                            // trip, and each trip with errors replaces any earlier cancel message.
                            if (sumCheckValidateMonster.getErrorMsg() != null && sumCheckValidateMonster.getErrorMsg().size() > 0) {
                                String overStdMsg = StringUtils.join(sumCheckValidateMonster.getErrorMsg(), System.lineSeparator());
                                args.setCancel(true);
                                args.setCancelMessage(overStdMsg);
                                this.getView().showErrorNotification(overStdMsg);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();

        // 重新计算剩余里程
        if (StringUtils.equals(operateKey, "submit")
            || StringUtils.equals(operateKey, "unaudit")
            || StringUtils.equals(operateKey, "unsubmit")
            || StringUtils.equals(operateKey, "approvesubmit")) {
            calculateBalaceDistance(this.getView());
        }
    }

    /**
     * 获取明细分录出行人的名称列表
     */
    private List<String> getTravels(DetailEntryDynamicObjectWrapper entry) {
        // Reads the traveller multi-select collection of the detail row. Entries with an empty
        // "fbasedataid" are skipped, and duplicate names are kept, so the list can be empty or
        // contain repeats.
        DynamicObjectCollection trip2travelers = (DynamicObjectCollection) entry.getValueSafe("trip2travelers");
        // The list is sized to the collection, which is the most names it can hold.
        List<String> travelerNames = Lists.newArrayListWithExpectedSize(trip2travelers.size());
        for (DynamicObject travel : trip2travelers) {
            DynamicObject fbasedataid =
                    travel
                            .getDynamicObject("fbasedataid");
            if (fbasedataid != null) {
                travelerNames.add(fbasedataid.getString("name"));
            }
        }
        return travelerNames;
    }

}
