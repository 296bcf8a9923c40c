/*
 * Drives a mobile trip-expense form whose trip rows ("tripentry") each hold detail rows
 * ("entryentity"). It reacts to form lifecycle events and field edits to recompute standard days,
 * high-season days, currencies, exchange rates and control amounts, and it refreshes the
 * standard-balance summary. On submit it runs a per-trip sum check that can flag detail rows as
 * over standard and cancel the submit. The methods share state only through the form model and the
 * base class, whose getOpenTripStand flag gates most of the standard logic.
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
 * 移动端第一页插件
 */
public class TripStandControlFormPluginFirstPageMob extends AbstractTripStandControlFormPlugin {
	/**
	 * All six low bits are set, so the value is 32+16+8+4+2+1 = 63.
	 */
	private static final int ALL_VISIBLE = 1 << 5 | 1 << 4 | 1 << 3 | 1 << 2 | 1 << 1 | 1;
	/**
	 * Messages are logged under the TripStandControlFormPlugin class category, not this class.
	 */
	private static Log logger = LogFactory.getLog(TripStandControlFormPlugin.class);
	/**
	 * Callback id checked in confirmCallBack; a confirm box closed with this id closes the whole
	 * view.
	 */
	private static final String CLOSECONFIRM = "close";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The seat-grade picker filter is attached only when this layout has the control; the
		// listener is given the detail entry and expense item field keys.
		BasedataEdit mulSeatGrade = this.getView().getControl("mulseatgrade");
		if (mulSeatGrade != null) {
			mulSeatGrade.addBeforeF7SelectListener(new BeforeMulSeatgradeF7SelectListener("entryentity", "expenseitem"));
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		commonAfterCreateNewData();
		// The dimension check runs only for companies with the trip standard switched on.
		if (this.getOpenTripStand()) {
			checkDimensionFields();
		}
	}

	private void checkDimensionFields() {
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if (CLOSECONFIRM.equals(messageBoxClosedEvent.getCallBackId())) {
			this.getView().close();
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		boolean ischanged = this.getModel().getDataChanged();
		super.afterBindData(e);
		commonAfterBindData();
		// Bill setting rules are applied in order: title, field names, hidden, must-input, then
		// locked fields.
		BillSettingRuleUtil.setFormTitleForPC(getBillSettingRuleInfo(), this.getView());
		BillSettingRuleUtil.setFieldNameForPC(getBillSettingRuleInfo(), this.getView());
		BillSettingRuleUtil.setFieldHidden(getBillSettingRuleInfo(), this.getView());
		BillSettingRuleUtil.setFieldMustInput(getBillSettingRuleInfo(), this.getView());
		BillSettingRuleUtil.setFieldLock(getBillSettingRuleInfo(), this.getView());
		pageRules();
		// Only for a bill produced by a push, passing -1 recomputes standard days for every trip
		// row instead of one trip's neighbours.
		if(this.getModel().getDataEntity().getDataEntityState().isPushChanged()){
			fixContinuousTripDays(-1);
		}
		calculateBalaceDistance(this.getView());
		this.getModel().setDataChanged(ischanged);	
	}

	private void pageRules() {

	}


	@SuppressWarnings({ "unchecked" })
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Only the first entry of the change set is used, so row indexes come from that single
		// change.
		ChangeData changeData = e.getChangeSet()[0];
		int parentIndex = e.getChangeSet()[0].getParentRowIndex();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();

		// A company change clears the cached standard flag and reloads the company's parameters
		// before deciding whether to refresh or clear standards; the early return also skips the
		// summary step at the end of the method.
		if("company".equals(propName)){
			setOpenTripStandNull();
			setStdControlSystemParam(this.getModel());
			refreshAllTripEntryTripArea(this.getView(),newValue);
			if (this.getOpenTripStand()) {
				FireRefreshTripStandFormPluginContext fireRefreshTripStandContext = new FireRefreshTripStandFormPluginContext(this.getView());
				fireRefreshTripStandContext.headerFieldChange();
			} else {
				clearTripStand();
			}
			pageRules();
			return;
		}
		switch (propName) {
			case "startdate":
			case "enddate":// 行程开始行程结束日期 代入标准天数和日月天数计算逻辑
				Date startDate = (Date) this.getModel().getValue("startdate",rowIndex);
				Date endDate = (Date) this.getModel().getValue("enddate",rowIndex);
				if (startDate != null && endDate != null) {
					tripDateChange(this.getView(), rowIndex);
					// Day recalculation uses the trip entry's focused row, and
					// fixContinuousTripDays then reaches that trip's neighbours.
					int tripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
					calStdDayAndHighDayByTrip(tripIndex);
					fixContinuousTripDays(tripIndex);
					// Balances are recomputed for every detail row against the trip only when the
					// end date changed, the standard is on and billstatus is A, B, C or D.
					if("enddate".equals(propName) && this.getOpenTripStand()
							&&("A".equals(this.getModel().getValue("billstatus"))
							|| "B".equals(this.getModel().getValue("billstatus"))
							|| "C".equals(this.getModel().getValue("billstatus"))
							|| "D".equals(this.getModel().getValue("billstatus")))) {
						int detailEntryRowCount = this.getModel().getEntryRowCount("entryentity");
						for (int detailIndex = 0; detailIndex < detailEntryRowCount; detailIndex++) {
							calculateEntryBalaceDistance(this.getView(), detailIndex, tripIndex);
						}
					}
				}
				break;
			case "expenseitem":
				// Unless TravelCurrencyControl is "1", the standard currency comes from the
				// expense item; with "1" it follows entrycurrency instead (see the entrycurrency
				// case).
				if (!"1".equals(ErStdConfig.get("TravelCurrencyControl"))) {
					setStdentryCurrency(this.getModel(),rowIndex,parentIndex);
				}
				TripVehicleStandardUtils.refreshSeatGradeByTripExpItemChange(this.getModel(),oldValue, newValue, parentIndex,rowIndex);
				calStdDayHighDay(rowIndex, parentIndex);
				break;
			case "to":
				tripToChange(this.getView(), (DynamicObject) newValue, rowIndex);
				if(!"1".equals(ErStdConfig.get("TravelCurrencyControl"))){
					setStdentryCurrency(this.getModel(),-1,rowIndex);
				}
				break;
			case "tripentryarea":
				calHighDay(-1, rowIndex);
				break;
			case "stdentrycurrency":
				// A new standard currency first sets the standard exchange rate, then the
				// original-to-standard rate, so both rates match the new currency.
				calStdexchangerate(this.getModel(), oldValue, newValue, rowIndex,parentIndex);
				calOriStdexchangerate(this.getModel(),rowIndex,parentIndex);
				break;
			case "entrycurrency":
				// With the config at "1", the standard currency copies the row's entry currency
				// whenever that is not null.
				if("1".equals(ErStdConfig.get("TravelCurrencyControl"))){//将默认币别按照单据的币别设置
					Object value = this.getModel().getValue("entrycurrency",rowIndex,parentIndex);
					if (value != null) {
						this.getModel().setValue("stdentrycurrency", value,rowIndex,parentIndex);
					}
				}
				calOriStdexchangerate(this.getModel(),rowIndex,parentIndex);
				break;
			case "controlamt":
			case "stdexchangerate":
				calCurControlAmt(this.getModel(),rowIndex,parentIndex);
				break;
			case "orientryappamount":
			case "oristdexchangerate":
				calEntryAppAmountStd(this.getModel(),rowIndex,parentIndex);
				break;
			// Example: the computed standard is 3 days and the user types 5; if the company
			// parameter forbids larger counts the old value is restored and break skips the
			// high-season step. Typing 2 with 3 high-season days lowers high-season days to 2.
			case "caldaycount":// 标准天数改变时 根据参数判断是否允许大于计算的标准天数
				//计算的标准日月天数
				BigDecimal calDayCount = getStdDay(rowIndex, parentIndex);
				//如果用户输入天数大于自然日天数，则需要判断自然日天数开关
				if(newValue != null && ((BigDecimal) newValue).compareTo(calDayCount)>0){
					boolean caldaycountchange= SystemParamterUtil.isCalDayCountChange(ErCommonUtils.getPk(this.getModel().getValue("company")));
					if(!caldaycountchange){
						this.getModel().setValue("caldaycount",oldValue,rowIndex, parentIndex);
						break;
					}
				}
				BigDecimal highDay = (BigDecimal)this.getModel().getValue("highseasondaycount", rowIndex, parentIndex);		
				// 如果旺季天数大于新控制天数则赋旺季天数为 控制天数
				if (newValue != null && ((BigDecimal) newValue).compareTo(highDay) < 0) {
					this.getModel().setValue("highseasondaycount", newValue, rowIndex, parentIndex);
				}
				break;
			// Example: with 4 standard days, entering 5 high-season days restores the old value
			// and shows a tip.
			case "highseasondaycount":// 旺季天数不能大于标准天数
				BigDecimal calDay = (BigDecimal)this.getModel().getValue("caldaycount", rowIndex, parentIndex);
				if (((BigDecimal) newValue).compareTo(calDay) > 0) {
					this.getModel().setValue("highseasondaycount", oldValue, rowIndex, parentIndex);
					this.getView().showTipNotification(ResManager.loadKDString("旺季天数不允许大于标准天数。", "TripHighSeasonStandardUtil_0",
							"fi-er-business", new Object[0]));
				}
				break;
			case "isover":
				// "0" means not over standard, so any over-standard explanation left on the row is
				// cleared.
				if ("0".equals(newValue)) {// 改为不超标时 超标说明清空
					this.getModel().setValue("overdesc", "", rowIndex, parentIndex);
				}
				break;
			default:
				break;
		}
		//do not summary balance when tripstandard is closed
		//维度未改变时才进行汇总
		if (getOpenTripStand() && !dimensionsChanged(e)) {
			//需要重新计算标准余额汇总的字段发生改变时
			if (formulaFieldsChanged(e)) {
				// The summary is redrawn only when the standard is on, no dimension field changed
				// and a formula field did.
				showBalaceDistance(this.getView());
			} else if (controlAmtChanged(e)) {
			}
		}
	}

	/**
	 * Does nothing unless the company's trip date control parameter is on and there are at least
	 * two trips. Passing -1 recomputes every trip; otherwise only the trips just before and after
	 * tripIndex are recomputed. Example: with 3 trips and tripIndex 0, only trip 1 is recomputed;
	 * with tripIndex 1, trips 0 and 2 are.
	 */
	private void fixContinuousTripDays(int tripIndex) {
		boolean openTripDateControl= SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(this.getModel().getValue("company")));
		if(openTripDateControl){
			int entryRowCount = this.getModel().getEntryRowCount("tripentry");
			if(entryRowCount > 1){
				if(tripIndex == -1){
					for(int i = 0;i<entryRowCount;i++){
						calStdDayAndHighDayByTrip(i);
					}
				}else{
					if(tripIndex>0){
						calStdDayAndHighDayByTrip(tripIndex-1);
					}
					if(tripIndex+1<entryRowCount){
						calStdDayAndHighDayByTrip(tripIndex+1);
					}
				}
			}
		}
	}


	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// Defaults are filled before the summary so the redraw sees the new rows' currency and
		// days.
		setDetailEntryDefaultVal(e);
		if ("entryentity".equals(e.getEntryProp().getName())
				|| "tripentry".equals(e.getEntryProp().getName())) {
			showBalaceDistance(this.getView());
		}
	}


	/**
	 * 新增明细行时，未设置标准币别则设置默认标准币别，并计算标准天数和旺季天数
	 * @param e
	 */
	protected void setDetailEntryDefaultVal(AfterAddRowEventArgs e) {
		if ("entryentity".equals(e.getEntryProp().getName())) {
			for (RowDataEntity row : e.getRowDataEntities()) {
				// The standard currency is set only when the standard is on and the row has none
				// yet, so a currency already on the row is kept; day calculation runs in every
				// case.
				if (getOpenTripStand() && getModel().getValue("stdentrycurrency", row.getRowIndex(), row.getParentRowIndex()) == null) {
					setStdentryCurrency(getModel(),row.getRowIndex(),row.getParentRowIndex());
				}
				calStdDayHighDay(row.getRowIndex(),row.getParentRowIndex());
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		if ("entryentity".equals(entryName)
				|| "tripentry".equals(entryName)) {
			// Deleting a trip or detail row changes the totals, so the summary is redrawn.
			showBalaceDistance(this.getView());
		}
	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
		// The shared client callback handling runs after the base class's.
		commonClientCallBack(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// The check applies only to submit, when the company's tripstdsummarycheck parameter is
		// "yes" or "onlytrip" and the control level is DESC_CONTROL. Each trip gets its own
		// checker, so sums never mix across trips.
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();// 操作标识

		if(StringUtils.equals(operateKey, "submit")){
			Object value = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(getModel().getValue("company")), "tripstdsummarycheck");
			if("yes".equals(value) || "onlytrip".equals(value)){
				ControlMethodEnum controlMethod = SystemParamterUtil.getTripStandardControlLevel(ErCommonUtils.getPk(this.getModel().getValue("company")));
				if(controlMethod == ControlMethodEnum.DESC_CONTROL){
					// The data entity is requested with its entries so each trip's detail rows can
					// be walked.
					DynamicObjectCollection tripEntries = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
					for (int tripIndex = 0 ; tripIndex < tripEntries.size();tripIndex ++){
						SumCheckValidateMonster sumCheckValidateMonster = new SumCheckValidateMonster(tripEntries.get(tripIndex));
						DynamicObjectCollection detailEntries = tripEntries.get(tripIndex).getDynamicObjectCollection("entryentity");
						for (int detailIndex =0 ;detailIndex < detailEntries.size();detailIndex++){
							DynamicObject detailEntry = detailEntries.get(detailIndex);
							logger.info("detailIndex:{},desc:{}",detailIndex,detailEntry.get("overdesc"));
							DynamicObject tripExpenseItem = detailEntry.getDynamicObject("expenseitem");
							// Rows without an expense item are left out of the sum; each remaining
							// row is added once per traveller name, keyed by its dimension key and
							// its detail index.
							if(tripExpenseItem != null){
								List<String> travels = getTravels(new DetailEntryDynamicObjectWrapper(detailEntry));
								for(String username:travels){
									DimensionMonster dimensionMonster = new DimensionMonster(detailEntry);
									sumCheckValidateMonster.append(username,dimensionMonster.getKey(),detailIndex);
								}
							}
						}
						sumCheckValidateMonster.checkSum();
						if (sumCheckValidateMonster.getOverStdIndexs().size() > 0) {
							for(int i = 0 ; i < sumCheckValidateMonster.getOverStdIndexs().size() ;i++) {
								// The over-standard indexes are the detail indexes appended above,
								// so they are used as the row with the trip as parent.
								getModel().setValue("isover", "1", sumCheckValidateMonster.getOverStdIndexs().get(i), tripIndex);
							}
							if (sumCheckValidateMonster.getErrorMsg() != null && sumCheckValidateMonster.getErrorMsg().size() > 0){
								// Flagged rows stay marked even when no error message exists; the
								// submit is cancelled only when there are messages, which are
								// shown joined by line separators.
								args.setCancel(true);
								this.getView().showErrorNotification(StringUtils.join(sumCheckValidateMonster.getErrorMsg(), System.lineSeparator()));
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
		String operateKey = operate.getOperateKey();// 操作标识
		if(StringUtils.equals(operateKey, "submit") || StringUtils.equals(operateKey, "unaudit")
				|| StringUtils.equals(operateKey,"unsubmit") || StringUtils.equals(operateKey,"approvesubmit")){
			// After these status-changing operations the balance summary is recomputed.
			calculateBalaceDistance(this.getView());
		}
	}

	/**
	 * Collects the display names of a detail row's travellers, skipping links whose base data is
	 * null. Duplicate names are kept, so the same person linked twice is counted twice by the sum
	 * check.
	 */
	private List<String> getTravels(DetailEntryDynamicObjectWrapper entry) {
		DynamicObjectCollection trip2travelers = (DynamicObjectCollection)entry.getValueSafe("trip2travelers");
		List<String> travelerNames = Lists.newArrayListWithExpectedSize(trip2travelers.size());
		for (DynamicObject travel : trip2travelers) {
			DynamicObject fbasedataid = travel.getDynamicObject("fbasedataid");
			if (fbasedataid != null) {
				travelerNames.add(fbasedataid.getString("name"));
			}
		}
		return travelerNames;
	}

}
