/*
 * Expense bill form plugin that wires filters onto the expense item, cost department, cost company
 * and cost center pickers, fills a new bill from a server-built map, and keeps header and entry
 * cost fields in step as the user edits. propertyChanged routes each edited field to a handler.
 * Most handlers first read the company's show type (1 is bill level and 2 is detail level, per the
 * existing comments) and its cost-org use mode. From these they choose whether to copy a header
 * value to every expense row or lift row 0 up to the header. beforeDoOperation cancels save or
 * submit when required cost data is missing.
 */
package kd.fi.er.formplugin.daily.web;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Draw;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.invoicecloud.util.InvoicePackageUtil;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.ChangeApplierServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.task.datacheck.util.ErDataCheckUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.UnRepaymentAmountUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.common.ExpenseEntryMobPlugin;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.util.ShowUserInfoUtils;
import kd.fi.er.formplugin.mobile.amount.query.AmountQueryAndReimburseForMobUtils;
import kd.fi.er.formplugin.util.DataCopyUtils;
import kd.fi.er.formplugin.util.FormOperateUtil;
import kd.fi.er.model.FormModel;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements ItemClickListener so registerListener can attach "advcontoolbarap3" to this plugin;
 * itemClick adds nothing beyond the base class.
 */
public class ErExpenseBaseEdit extends AbstractBillPlugIn implements ItemClickListener {
	/**
	 * Traces the base-currency fallback in afterBindData and the pay-company eligibility check.
	 */
	private static Log logger = LogFactory.getLog(ErExpenseBaseEdit.class);

	/**
	 * Button keys routed by click; CHANGE_COSTDEPT is only a button that forwards its click to the
	 * header costdept picker.
	 */
	public static final String CHANGE_COSTDEPT = "changecostdept";
	public static final String CHANGE_APPLIER = "changeapplier";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// click handles CHANGE_COSTDEPT, CHANGE_APPLIER and "creditlevel"; any other registered
		// key reaches the default branch there.
		addClickListeners(new String[] { CHANGE_COSTDEPT, CHANGE_APPLIER, "creditlevel", "bar_copyentry" });
		addItemClickListeners("advcontoolbarap3");

		IDataModel model = getModel();
		// The entity name is handed to the expense item listeners so their filter can depend on
		// which bill type is open.
		String number = model.getDataEntityType().getName();

		// The header and entry expense item pickers get separate listener instances configured the
		// same way, both keyed to "entrycostdept"; the null checks allow forms that lack either
		// control.
		BasedataEdit expenseitemF7 = (BasedataEdit) this.getControl("expenseitem");
		if (null != expenseitemF7)
			expenseitemF7.addBeforeF7SelectListener(
					new BeforeExpenseItemF7SelectListener(this.getView(), number, "entrycostdept"));
		
		BasedataEdit entryexpenseitemF7 = (BasedataEdit) this.getControl("entryexpenseitem");
		if (null != entryexpenseitemF7)
			entryexpenseitemF7.addBeforeF7SelectListener(
					new BeforeExpenseItemF7SelectListener(this.getView(), number, "entrycostdept"));

		// costCompanyF7Filter reads company, costdept and the current entry row at the moment it
		// is called, so the IDs its listeners capture are the ones in the model during
		// registration.
		costDeptF7Filter();
		costCompanyF7Filter();

		costCenterF7Filter();
	}

	/**
	 * 成本中心 f7 弹框监听
	 */
	private void costCenterF7Filter() {

		BasedataEdit costCenterF7 = (BasedataEdit) this.getControl("std_costcenter");
		BasedataEdit entryCostCenterF7 = (BasedataEdit) this.getControl("std_entrycostcenter");
		BasedataEdit std_entrycostcenter_crule = (BasedataEdit) this.getControl("std_entrycostcenter_crule");

		// One listener instance built from the view is shared by all three cost center pickers;
		// each control is optional on a given form.
		BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(
				getView());

		if (costCenterF7 != null) {
			costCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
		}

		if (entryCostCenterF7 != null) {
			entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
		}

		if (std_entrycostcenter_crule != null) {
			std_entrycostcenter_crule.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
		}

	}

	/**
	 * 重构费用承担部门f7
	 */
	protected void costDeptF7Filter() {
		BasedataEdit costDeptF7 = (BasedataEdit) this.getControl("costdept");
		BasedataEdit entrycostDeptF7 = (BasedataEdit) this.getControl("entrycostdept");
		
		// Unlike the cost company filter, this listener receives the model itself rather than IDs
		// captured now.
		BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(
				getModel());
		if (costDeptF7 != null) {
			costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
		}
		
		if (entrycostDeptF7 != null) {
			entrycostDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
		}
		
	}

	/**
	 * 重构费用承担公司f7
	 */
	protected void costCompanyF7Filter() {
		Long companyID = ErCommonUtils.getPk(this.getModel().getValue("company"));
		// Without a company the show type stays 1, so the unbinding test below can still skip all
		// filtering.
		int showType = 1;
		if (companyID != null) showType = ErCommonUtils.getExpenseAssumeShowTypes(companyID);
		// When the "Costcompany Unbinding" setting is "2" and the bill is at show type 1, no
		// listener is attached, so both cost company pickers stay unfiltered.
		boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
		if (isNotRelated) return;
		// 表头承担部门f7
		// The row index and its entrycostdept are read once here; later row changes do not alter
		// what the first entry listener was built with.
		int index = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
		Object rowDept = this.getModel().getValue("entrycostdept", index);
		Object company = this.getModel().getValue("company");
		BasedataEdit costCompanyF7 = (BasedataEdit) this.getControl("costcompany");
		BasedataEdit entrycostCompanyF7 = (BasedataEdit) this.getControl("entrycostcompany");
		// 表头
		// The cost dept and company are read when the F7 opens, after the data is loaded.
		if (costCompanyF7 != null) {
			costCompanyF7.addBeforeF7SelectListener(event -> {
				Long deptID = ErCommonUtils.getPk(this.getModel().getValue("costdept"));
				Object headCompany = this.getModel().getValue("company");
				if (deptID != null && headCompany != null) {
					new BeforeCostCompanyF7SelectListener(deptID, ErCommonUtils.getPk(headCompany)).beforeF7Select(event);
				}
			});
		}
		// 表体
		if (entrycostCompanyF7 != null && rowDept != null) {
			BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(
					ErCommonUtils.getPk(rowDept), ErCommonUtils.getPk(company));
			entrycostCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
			entrycostCompanyF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
				@Override
				public void beforeF7Select(BeforeF7SelectEvent evt) {
					// 按明细承担部门过滤费用承担公司
					int rowIndex = evt.getRow();
					IDataModel model = ErExpenseBaseEdit.this.getModel();
					DynamicObject company = (DynamicObject) model.getValue("company");
					if (company == null) return;
					Long companypk = (Long) company.getPkValue();

					Object rowDept = model.getValue("entrycostdept", rowIndex);
					// A row with no cost department, and show type 3, both restrict the choice to
					// records whose company equals the bill company.
					if (rowDept == null) {
						evt.addCustomQFilter(new QFilter("company", QCP.equals, companypk));
					} else {
						int showType = ErCommonUtils.getExpenseAssumeShowTypes(companypk);
						if (showType == 3) {
							evt.addCustomQFilter(new QFilter("company", QCP.equals, companypk));
						} else {
							// The row department ID is first mapped through getTheycompareid. The
							// filter then combines costorg = that department with costcompany =
							// company, and chains an or on company.id = company.
							Long costDept = (Long) ((DynamicObject) rowDept).getPkValue();
							costDept = CoreBaseBillServiceHelper.getTheycompareid(companypk, costDept);
							QFilter filter = new QFilter("costorg.id", QCP.equals, costDept)
									.and("costcompany.id", QCP.equals, companypk).or("company.id", QCP.equals, companypk);
							evt.addCustomQFilter(filter);
						}
					}
				}
			});
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// A new bill gets its defaults from loadData once the base class has created the data.
		super.afterCreateNewData(e);
		loadData();
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// Copy handling runs first; afterwards, public reimburse, prepay, repayment and apply-pay
		// bills re-check the copied payer.
		DataCopyUtils.afterCopyBill(this.getModel(), this.getView());

		String formId = this.getView().getEntityId();
		if (ErEntityTypeUtils.isPublicReimburseBill(formId) || ErEntityTypeUtils.isPrePayBill(formId)
				|| ErEntityTypeUtils.isRepaymentBill(formId)
				|| ErEntityTypeUtils.isApplyPayBill(formId)) {
			// 校验往来单位是否禁用
			checkBillPayer();
		}

	}

	/**
	 * 校验往来单位是否禁用
	 */
	private void checkBillPayer() {
		// billpayertype is used as the entity name to load the payer's "enable" flag from cache.
		// If the record is gone or disabled, the payer is cleared, an error names the old payer,
		// and accountentry is emptied. A bill with no payer is left alone.
		IDataModel model = this.getModel();
		String billpayertype = (String) model.getValue("billpayertype");
		DynamicObject billpayerid = (DynamicObject) model.getValue("billpayerid");
		if (billpayerid == null) return;

		QFilter filter = new QFilter("id", QCP.equals, billpayerid.getPkValue());
		DynamicObject billpayer = BusinessDataServiceHelper.loadSingleFromCache(billpayertype, "enable",
				new QFilter[] { filter });
		if (billpayer == null || !billpayer.getBoolean("enable")) {
			model.setValue("billpayerid", null);
			this.getView().showErrorNotification(String.format(
					ResManager.loadKDString("当前往来单位%s不存在或已禁用。", "ErExpenseBaseEdit_16", "fi-er-formplugin", new Object[0]),
					billpayerid.get("name")));
			AmountQueryAndReimburseForMobUtils.clearEntry(model, "accountentry");
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		model.getDataChanged();
		// Applier header info is drawn first; copied bills then get their extra handling.
		ShowUserInfoUtils.initUserInfo(model, view);

		if (FormOperateUtil.isCopyOperate(e)) {
			DataCopyUtils.handleData(model, view);
		}

		DynamicObject company = (DynamicObject) model.getValue("company");
		String billtype = (String) this.getModel().getValue("formid");
		if (company != null) {
			// The bill's cost-org use mode is set before the show type is read. Vehicle bills keep
			// show type 1 and skip the company lookup.
			CoreBaseBillServiceHelper.setBillCostOrgUseMode(model);
			int showType = 1;
			if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
				showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
			}
			model.setValue("expensesassumeshowtypes", String.valueOf(showType));
			// 费用承担方式 单据级
			if (showType == 1) {
				model.setValue("expensesassumeshowtypes", 1);
				// At bill level, costdept and costcompany become required. When the company's use
				// mode is not "0", std_costcenter is also required unless the tips setting is
				// "costcenter" or "all"; for example, a null tips value makes it required. These
				// controls are cast without null checks, so they must exist on the form.
				BasedataEdit costdept = (BasedataEdit) this.getControl("costdept");
				costdept.setMustInput(true);
				BasedataEdit costcompany = (BasedataEdit) this.getControl("costcompany");
				costcompany.setMustInput(true);
				String mode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());
				if (!"0".equals(mode)) {
					String tips = ErStdConfig.costCenterAndCostCompanyTips();
					if (tips == null || !(tips.equals("costcenter") || tips.equals("all"))) {
						BasedataEdit costCenter = (BasedataEdit) this.getControl("std_costcenter");
						costCenter.setMustInput(true);
					}
				}

			} else {
				// At other show types the entry cost department and company become required,
				// except on repayment bills. The controls are optional per form.
				String entityId = this.getView().getEntityId();
				if (entityId != null) {
					// 还款单不设置明细承担部门、承担公司必录
					if (ErEntityTypeUtils.isRepaymentBill(entityId)) {
						// 不做处理
					} else {
						BasedataEdit costdept = (BasedataEdit) this.getControl("entrycostdept");
						if (null != costdept) costdept.setMustInput(true);
						BasedataEdit costcompany = (BasedataEdit) this.getControl("entrycostcompany");
						if (null != costcompany) costcompany.setMustInput(true);
					}
				}
			}

			// 下推使用的关联申请单时 要根据 关联申请单过滤参数 过滤单据的关联申请单
			boolean isPushBill = this.getModel().getDataEntity().getDataEntityState().isPushChanged();
			boolean hasWriteOffApply = model.getDataEntity().getDataEntityType().getProperties().containsKey("writeoffapply");

			if (hasWriteOffApply && isPushBill && company != null) {
				String filterType = ErCommonUtils.getEMParameter((Long) company.getPkValue(),
						"relatapplybillfilterrange").toString();
				checkApplyValid(model, filterType);
			}
		}

		// 隐藏变更申请人
		hiddenChangeApplier(view);

		// When currency is empty, it falls back to the base currency found from company and cost
		// company; the info log records all three IDs.
		if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
			// 处理币别与支付公司
			Object currencyDO = model.getValue("currency");
			if (currencyDO == null) {
				Long companyId = ErCommonUtils.getPk(model.getValue("company"));
				Long costCompanyId = ErCommonUtils.getPk(model.getValue("costcompany"));

				Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, costCompanyId);
				logger.info("再次获取本位币，companyId={}, costCompanyId={}, currencyId={}", companyId, costCompanyId, currencyId);
				model.setValue("currency", currencyId);
			}

			// Pushed bills of the pay-company types get a default pay company only when none is
			// set; setFundingOrg re-checks the bill type itself.
			if (this.getModel().getDataEntity().getDataEntityState().isPushChanged()) {
				// 下推生成的单据，支付公司为空时设置默认支付公司
				if (isNeedToSetPayCompany()) {
					Object paycompany = model.getValue("paycompany");
					if (paycompany == null) {
						setFundingOrg();
					}
				}
			}
		}

		// 重置数据变更状态
		model.setDataChanged(Boolean.FALSE);

		// 成本中心初始化
		ErCostCenterUtil.dealCostCenter(getView());
		
		// pc端导入单据，不可以临时变更费用承担、申请人
		if(StringUtils.isNotEmpty((CharSequence) this.getView().getFormShowParameter().getCustomParam("package_import_pc"))){
			this.getView().setVisible(false, "changeapplier");
			this.getView().setEnable(false, "costdept","costcompany");
		}

	}

	/**
	 * 隐藏变更申请人
	 * 
	 * @param view
	 */
	protected void hiddenChangeApplier(IFormView view) {
		// Overridable hook; by default delegates to ShowUserInfoUtils.
		ShowUserInfoUtils.hiddenChangeApplier(view);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();

		switch (key) {
		case CHANGE_COSTDEPT:
			// 呼叫部门控件。 这只是一个按钮。真正的控件放在表头。
			BasedataEdit costDept = (BasedataEdit) this.getControl("costdept");
			// click() on the header costdept control opens its picker, so the F7 listeners
			// registered for costdept apply.
			costDept.click();
			break;
		case CHANGE_APPLIER:
			// 呼叫变更申请人
			Map<String, Object> customParam = new HashMap<String, Object>();
			customParam.put("showProps", "applierprops");
			FormModel formModel = new FormModel("er_changeapplier",
					ResManager.loadKDString("个人信息", "ErExpenseBaseEdit_0", "fi-er-formplugin", new Object[0]), "1", true,
					customParam);
			formModel.setShowType(ShowType.Modal);
			ShowPageUtils.showPage(formModel, this);
			break;
		case "creditlevel":
			// Expects an applier to be set; its primary key is passed as a string to the credit
			// files form.
			DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
			CreditLevelServiceHelper.showCreditFilesForm(this.getView(), String.valueOf(applier.getPkValue()));
			break;
		default:
			break;
		}
	}

	/**
	 * 费用明细新增行时，核定金额默认取报销金额
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Only expenseentryentity rows are handled. Each new row copies expenseamount into
		// expeapproveamount when the amount is zero or more: an amount of 120 gives an approved
		// amount of 120, while -5 leaves the approved amount as it was. expenseamount is expected
		// to be non-null.
		String name = e.getEntryProp().getName();
		switch (name) {
		case "expenseentryentity":
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			IDataModel model = this.getModel();
			for (RowDataEntity row : rowDataEntities) {
				int rowIndex = row.getRowIndex();
				BigDecimal amount = (BigDecimal) model.getValue("expenseamount", rowIndex);
				BigDecimal approveAmount = (BigDecimal) model.getValue("expeapproveamount", rowIndex);
				if (amount.compareTo(BigDecimal.ZERO) >= 0) {
					model.setValue("expeapproveamount", amount, rowIndex);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	/**
	 * 字段值变更联动
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel dataModel = this.getModel();
		// Only the first entry of the change set is used; rowIndex matters only for the entry
		// fields below.
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object propValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();
		valueSet[0].getParentRowIndex();
		switch (propName) {
		// The applier case has no break, so after the picture refresh it continues into the
		// tel/applierposition branch and also refreshes the "applierV" label.
		case "applier":
			// 申请人头像变化
			refreshApplyImg((DynamicObject) propValue);
		case "tel":
		case "applierposition":
			applierInfoChange(propName, propValue);
			break;
		case "org":
			deptChange((DynamicObject) propValue);
			break;
		case "costcompany":
			// Cost company changes are ignored while the bill has no company.
			if (dataModel.getValue("company") == null) return;

			Long companyId = (Long) ((DynamicObject) dataModel.getValue("company")).getPkValue();

			// A cleared cost company is restored to its old value only when the use mode is "0";
			// in other modes it stays empty.
			if (propValue == null) {
				if ("0".equals(ErCommonUtils.getCostOrgUseMode(companyId))) {
					// 费用承担公司被清空时，恢复原值
					dataModel.setValue(propName, valueSet[0].getOldValue());
				}
			} else {
				// 刷新币种,费用承担公司变更时
				DailyBillServiceHelper.refreshCurrency(this.getView(), valueSet);

				// 同步明细费用承担公司
				costCompanychange((DynamicObject) propValue);

				setFundingOrg();
				
				PublicBillUtil.refreshSuplier(dataModel, "costcompany", companyId);
				
				ErCostCenterUtil.headCostCompanyChange((DynamicObject) propValue, getView());

			}
			break;
		case "company":
			// 刷新币种,公司变更时
			DailyBillServiceHelper.refreshCurrency(this.getView(), valueSet);
			// Use mode is set again before the header and all-row supplier refresh (-1 row) and
			// cost center update; the new company is expected to be non-null.
			CoreBaseBillServiceHelper.setBillCostOrgUseMode(dataModel);

			DynamicObject company = (DynamicObject) valueSet[0].getNewValue();
			// 辅助核算
			PublicBillUtil.refreshSuplier(dataModel, "company", (Long) company.getPkValue());
			PublicBillUtil.refreshEntrySuplier(dataModel, "company", (Long) company.getPkValue(), -1);
			ErCostCenterUtil.costDeptChange(getView());
			break;
		case "costdept":
			// A cleared header department is put back to its old value, or to 0 when there was
			// none.
			if (propValue == null) {
				propValue = valueSet[0].getOldValue();
				this.getModel().setValue("costdept", propValue != null ? ((DynamicObject) propValue).getPkValue() : 0L);
			}
			// costDeptChange may throw KDBizException when no cost company can be derived; the
			// department then reverts to its old value and a message asks the user to choose
			// again.
			try {
				costDeptChange(propName, (DynamicObject) propValue);
			} catch (KDBizException exception) {
				propValue = valueSet[0].getOldValue();
				this.getModel().setValue("costdept", propValue != null ? ((DynamicObject) propValue).getPkValue() : 0L);
				this.getView().showErrorNotification(ResManager.loadKDString("未找到对应的费用承担公司，请重新选择或联系管理员设置。",
						"CoreBaseBillServiceHelper_2", "fi-er-business", new Object[0]));
				return;
			}
			break;
		case "entrycostdept":
			// A cleared entry department reverts to the old value on the same row; otherwise the
			// row's cost company and cost center are recomputed. Either way the row's expense item
			// is then checked against the resulting department.
			if (propValue == null) {
				propValue = valueSet[0].getOldValue();
				this.getModel().setValue("entrycostdept", ((DynamicObject) propValue).getPkValue(), rowIndex);
			} else {
				entryCostDeptChange((DynamicObject) propValue, rowIndex);
			}
			checkExpenseItem((DynamicObject) propValue, rowIndex);
			break;
		case "entrycostcompany":
			// The row change is synced to the header first, then cost centers, then the row
			// supplier (only when a company is set).
			entryCostCompanyChange(rowIndex, (DynamicObject) propValue);
			ErCostCenterUtil.entryCostCompanyChange(getView());
			
			if (dataModel.getValue("company") != null) {
				Long entryCompanyId = (Long) ((DynamicObject) dataModel.getValue("company")).getPkValue();
				PublicBillUtil.refreshEntrySuplier(dataModel, "entrycostcompany", entryCompanyId, rowIndex);
			}
			break;
		case "iscurrency":
			// 这里主要是填充了币种业务字段
			DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
			// Clearing the multi-currency flag overwrites entrycurrency on every expense row with
			// the header currency, or null if there is none, then redraws the grid. Setting the
			// flag changes nothing here.
			boolean iscurrency = (boolean) propValue;
			if (!iscurrency) { // 只在多币种 撤选的时候才可能存在币种的过滤
				// 明细币种同步为表头币种,刷新视图
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("expenseentryentity");
				int rowCount = entryEntity.size();
				for (int i = 0; i < rowCount; i++) {
					this.getModel().setValue("entrycurrency", (currency == null ? null : currency.getPkValue()), i);
				}
				this.getView().updateView("expenseentryentity");
			}
			break;
		case "ismultireimburser":
			// 关闭多人报销时按表头费用承担组织刷新明细
			boolean multireimburser = (boolean) propValue;
			if (!multireimburser)
				CoreBaseBillServiceHelper.refreshEntryCostOrgByHeadCostOrg(dataModel);
			break;
		case "std_costcenter":
			// A header cost center is pushed on only when it is a leaf.
			if (propValue != null && propValue != "" && ErCostCenterUtil.isLeafCostCenter(propValue)) {
				ErCostCenterUtil.headCostCenterChange(this.getView(), propValue, true);
			}
			break;
		case "std_entrycostcenter":
			if (propValue != null && propValue != "") {
				ErCostCenterUtil.costEntryCenterChangeForPC(this.getView(), propValue, rowIndex);
			}
			break;
		case "expeapproveamount":
		case "exchangerate":
			refreshApproveCurrAmount(rowIndex);
			break;
		case "expeapprovecurramount":
			refreshExpenseAmount();
			break;
		default:
			break;
		}

	}

	/**
	 * 选单后客户端回调 refreshFee:行号（-1 为所有行）：行核定金额（单据币）重算，表头等金额随之刷新
	 */
	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
		if (e.getName().startsWith("refreshFee:")) {
			int row = Integer.parseInt(e.getName().substring("refreshFee:".length()));
			for (int i = 0; i < getModel().getEntryRowCount("expenseentryentity"); i++) {
				if (row == -1 || row == i) {
					refreshApproveCurrAmount(i);
				}
			}
			refreshExpenseAmount();
		}
	}

	private void refreshApproveCurrAmount(int rowIndex) {
		// 核定金额（单据币）按明细汇率折算
		AmountUtils.refreshCurrAmount(getModel(), (BigDecimal) getModel().getValue("expeapproveamount", rowIndex),
				"expeapprovecurramount", "exchangerate", "expquotetype", rowIndex);
	}

	private void refreshExpenseAmount() {
		// 表头核定金额随明细刷新；日常报销单的冲销、付款与收款金额也随之刷新
		CommonViewControlUtil.setExpenseAmount(getModel(), getView());
		if (ErEntityTypeUtils.isDailyReimburseBill(getView().getEntityId())) {
			ExpenseEntryMobPlugin.refreshAmount(getModel(), getView());
		}
	}

	/**
	 * 刷新申请人头像
	 * 
	 * @param applier
	 */
	private void refreshApplyImg(DynamicObject applier) {
		// A null applier leaves the picture unchanged; the "applierpic" control must exist.
		if (applier != null) {
			String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
			Image applierPic = (Image) this.getView().getControl("applierpic");
			applierPic.setUrl(applierPicUrl);
		}
	}

	/**
	 * 加载页面数据
	 */
	private void loadData() {
		// The user ID comes from the first available source: a consignor ID in the page cache
		// (removed after one use so later loads do not reuse it), the imported applier_id, or the
		// logged-in user.
		IDataModel model = this.getView().getModel();
		Long currentUserID = 0L;
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		// 代填的场景，先取代填人id
		if (pageCache.get("consignorId") != null) {
			currentUserID = Long.valueOf(pageCache.get("consignorId"));
			pageCache.remove("consignorId");
		} else if (((IBillModel) model).isFromImport()) {
			// 导入的时候，取导入的申请人
			currentUserID = (Long) model.getValue("applier_id");
		} else {
			// 其他的直接取当前登录人
			RequestContext requestContext = RequestContext.get();
			currentUserID = Long.valueOf(requestContext.getUserId());
		}

		Map<String, Object> billMap = null;
		// pc端导入单据，根据页面参数创建新单据
		if(StringUtils.isNotEmpty((CharSequence) this.getView().getFormShowParameter().getCustomParam("package_import_pc"))){
			Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
			billMap = InvoicePackageUtil.createNewData(params);
		}else{
			billMap = CoreBaseBillServiceHelper.createNewData(currentUserID);
		}
		// extService may adjust the map before initObjByMap writes it into the model.
		CoreBaseBillServiceHelper.extService(getView(), billMap);
		// 按初始数据填充模型
		CoreBaseBillServiceHelper.initObjByMap(model, billMap);

		// Extension plugins run on the filled model before the header cost center is set and the
		// cost org check ("1") runs.
		ErExtHelper.invokeExpandPlugin(getView(), ErExtcaseEnum.ER_EXTCASE_BILLINIT);
		// 初始化表头成本中心
		ErCostCenterUtil.initHeadCostCenter(this.getView(), false);
		ErCostCenterUtil.checkCostOrg(this, "1");//校验成本中心、承担部门、费用承担公司是否被删除禁用
		
		String billtype = (String) this.getModel().getValue("formid");
		if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
			// A company without a resolved currency only shows a tip here; beforeDoOperation is
			// what blocks saving.
			if (model.getValue("company") != null && model.getValue("currency") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请联系管理员设置本位币。", "ErExpenseBaseEdit_3", "fi-er-formplugin", new Object[0]));
			}
		}
		// 设置支付公司
		setFundingOrg();
	}

	private void setFundingOrg() {
		// Acts only for the pay-company bill types and only when costcompany is set, overwriting
		// paycompany with the cost company's default.
		IDataModel model = getModel();
		Object costCompany = model.getValue("costcompany");
		if (isNeedToSetPayCompany() && costCompany != null) {
			DynamicObject fundingCompany = CoreBaseBillServiceHelper
					.getDefaultPayCompany((DynamicObject) costCompany);
			model.setValue("paycompany", fundingCompany);
		}
	}

	/**
	 * 是否为需要设置支付公司的单据
	 */
	private boolean isNeedToSetPayCompany() {
		// Five bill types qualify: prepay, daily loan, apply-pay, daily reimburse and public
		// reimburse; the result is logged on every call.
		String formId = getView().getEntityId();
		boolean flag = ErEntityTypeUtils.isPrePayBill(formId)
				|| ErEntityTypeUtils.isDailyLoanBill(formId)
				|| ErEntityTypeUtils.isApplyPayBill(formId)
				|| ErEntityTypeUtils.isDailyReimburseBill(formId)
				|| ErEntityTypeUtils.isPublicReimburseBill(formId);
		logger.info("是否在需要设置支付公司的单据范围：" + flag);
		return flag;
	}

	/**
	 * 支持客户扩展设置默认支付公司
	 */
	protected DynamicObject customerGetFundingOrg() {
		// Returns null here; subclasses may override it.
		return null;
	}

	/**
	 * 确认框回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		//切换币种确认框
		if ("currencychange".equals(messageBoxClosedEvent.getCallBackId())) {
			this.getModel().setDataChanged(false);
		}
		if ("ok".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
			if (!(this.getView() instanceof ListView))
				this.getModel().setDataChanged(false);
			this.getView().close();
		}
	}

	/**
	 * 操作执行前校验
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The source is cast to FormOperate before the Draw check, so every operation reaching
		// here is assumed to be a FormOperate.
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// A draw started on a copied bill (custom param iscopy true) sets isDrawOperate in the
		// page cache.
		if (args.getSource() instanceof Draw) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			if (customParams != null && Boolean.parseBoolean(String.valueOf(customParams.get("iscopy")))) {
				IPageCache pageCache = this.getView().getService(IPageCache.class);
				if (pageCache != null) {
					pageCache.put("isDrawOperate", "true");
				}
			}
		}
		IDataModel model = getModel();
		ErDataCheckUtil.recordEntryCount(operateKey, model, logger);
		boolean cancel = false;
		String billtype = (String) this.getModel().getValue("formid");
		// On save or submit, missing currency (non-vehicle bills) and missing company are checked
		// separately; both tips can appear together.
		if (StringUtils.equalsIgnoreCase(operateKey, "save") || StringUtils.equalsIgnoreCase(operateKey, "submit")) {

			if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
				if (model.getValue("currency") == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请联系管理员设置本位币。", "ErExpenseBaseEdit_3",
							"fi-er-formplugin", new Object[0]));
					cancel = true;
				}
			}

			if (model.getValue("company") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("申请人公司不能为空。", "ErExpenseBaseEdit_4",
						"fi-er-formplugin", new Object[0]));
				cancel = true;
			}
		}
		if (StringUtils.equalsIgnoreCase(operateKey, "submit")) {

			// A missing company is looked up as ID 0 to get the use mode.
			DynamicObject company = (DynamicObject) model.getValue("company");
			// 公司为空时取0
			Long companyId = company == null ? Long.valueOf(0L) : (Long) company.getPkValue();

			// Mode "0" checks only the cost company. Modes "1" and "2" also check the cost center,
			// but with short-circuit evaluation: if cancel is already true, checkCostCenter is
			// skipped and its tip does not appear. Other modes add no checks.
			String orgUseMode = ErCommonUtils.getCostOrgUseMode(companyId);
			if (orgUseMode.equals("0")) {
				cancel = checkCostCompany(billtype) || cancel;
			} else if (orgUseMode.equals("1")) {
				cancel = checkCostCompany(billtype) || cancel;
				cancel = cancel || checkCostCenter(billtype);
			} else if (orgUseMode.equals("2")) {
				cancel = checkCostCompany(billtype) || cancel;
				cancel = cancel || checkCostCenter(billtype);
			}
		}

		// 单据设置附件数量
		AttachmentCountUtils.setAttachmentCount(operate, getModel(), getView());
		// 回填未还款金额及往来单位金额
		UnRepaymentAmountUtil.setUnrepaymentAmountAndBillPayerAmount(this.getView(), operate);

		// The cancel flag is only ever set to true, never cleared, so a cancel made by the base
		// class or another plugin stands.
		if (cancel) args.setCancel(cancel);

	}

	/**
	 * 校验成本中心是否填写
	 * 
	 * @param billType
	 */
	private boolean checkCostCenter(String billType) {

		// Returns true to cancel. At show type 1, a missing header std_costcenter fails, except on
		// withholding bills. At show type 2, on bills other than repayment and vehicle bills,
		// every expense row must have a cost center. Vehicle bills and bills without a company
		// pass.
		IDataModel model = getModel();
		boolean cancel = false;
		DynamicObject dynamicObject = model.getDataEntity(true);
		DynamicObject company = (DynamicObject) model.getValue("company");
		if (company != null) {
			Long companyId = (Long) company.getPkValue();
			String entityType = model.getDataEntityType().toString();
			int showType = 1;
			if (!ErEntityTypeUtils.isDailyVehicleBill(billType)) {
				showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
			}
			if (showType == 1) {
				DynamicObject costCenter = dynamicObject.getDynamicObject("std_costcenter");
				if (null == costCenter && !ErEntityTypeUtils.isWithholdingBill(billType)) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写  “成本中心”。", "ErExpenseBaseEdit_11",
							"fi-er-formplugin", new Object[0]));
					cancel = true;
				}
			}

			if (showType == 2 && !StringUtils.equalsIgnoreCase(entityType, "er_repaymentbill")
					&& !ErEntityTypeUtils.isDailyVehicleBill(billType)) {
				// 明细级时逐行校验成本中心
				DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("expenseentryentity");
				// Row numbers in the message are 1-based and counting stops at the first missing
				// row; a gap on the third row reports row 3 together with the entry's display
				// name.
				int index = 1;
				DynamicProperty property = this.getModel().getDataEntityType().getProperty("expenseentryentity");
				String entryName = property.getDisplayName().getLocaleValue();
				for (DynamicObject obj : collection) {

					DynamicObject entryCostCenter = null;
					// When a row has both fields, entrycostcenter is read last and wins.
					if (obj.containsProperty("std_entrycostcenter")) {
						entryCostCenter = obj.getDynamicObject("std_entrycostcenter");
					}
					if (obj.containsProperty("entrycostcenter")) {
						entryCostCenter = obj.getDynamicObject("entrycostcenter");
					}

					if (null == entryCostCenter) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString(
								"请填写“%1$s”第%2$s行“成本中心”字段。", "ErExpenseBaseEdit_13", "fi-er-formplugin",
								new Object[0]), entryName, index));
						cancel = true;
						break;
					}
					index++;
				}
			}

		}
		return cancel;
	}

	/**
	 * Same structure as checkCostCenter. At bill level, missing cost company and missing cost
	 * department each show a tip, so both can appear. At detail level each row is checked for
	 * department before company, and the check stops at the first gap.
	 */
	private boolean checkCostCompany(String billtype) {
		IDataModel model = getModel();
		boolean cancel = false;
		DynamicObject dynamicObject = model.getDataEntity(true);
		DynamicObject company = (DynamicObject) model.getValue("company");
		if (company != null) {
			Long companyId = (Long) company.getPkValue();
			String entityType = model.getDataEntityType().toString();
			int showType = 1;
			if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
				showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
			}
			if (showType == 1) {
				DynamicObject costCompany = dynamicObject.getDynamicObject("costcompany");
				DynamicObject costDept = dynamicObject.getDynamicObject("costdept");
				if (null == costCompany) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写费用承担公司。", "ErExpenseBaseEdit_5",
							"fi-er-formplugin", new Object[0]));
					cancel = true;
				}
				if (null == costDept) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写费用承担部门。", "ErExpenseBaseEdit_6",
							"fi-er-formplugin", new Object[0]));
					cancel = true;
				}

			}

			if (showType == 2 && !StringUtils.equalsIgnoreCase(entityType, "er_repaymentbill")
					&& !ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
				DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("expenseentryentity");
				int index = 1;
				DynamicProperty property = this.getModel().getDataEntityType().getProperty("expenseentryentity");
				String entryName = property.getDisplayName().getLocaleValue();
				for (DynamicObject obj : collection) {
					DynamicObject entryCostCompany = obj.getDynamicObject("entrycostcompany");
					DynamicObject entryCostDept = obj.getDynamicObject("entrycostdept");
					if (null == entryCostDept) {
						this.getView()
								.showTipNotification(String
										.format(ResManager.loadKDString("请填写“%1$s”第%2$s行“费用承担部门”字段。",
												"ErExpenseBaseEdit_14", "fi-er-formplugin", new Object[0]), entryName,
												index));
						cancel = true;
						break;
					}
					if (null == entryCostCompany) {
						this.getView().showTipNotification(String.format(
								ResManager.loadKDString("请填写“%1$s”第%2$s行“费用承担公司”字段。", "ErExpenseBaseEdit_15",
										"fi-er-formplugin", new Object[0]),
								entryName, index));
						cancel = true;
						break;
					}
					index++;
				}
			}

		}
		return cancel;
	}

	/**
	 * 申请人变更 （默认事件）
	 * 
	 * @param propName
	 * @param propValue
	 */
	protected void applierInfoChange(String propName, Object propValue) {
		// Overridable hook; by default only refreshes the matching label.
		refreshBaseInfoLabel(propName, propValue);
	}

	/**
	 * 头展示赋值 （默认事件）
	 * 
	 * @param propName
	 * @param propValue
	 */
	protected void refreshBaseInfoLabel(String propName, Object propValue) {
		// A DynamicObject shows its localized name and a String is shown as is; any other value,
		// including null, blanks the label. The label key is the field name plus "V", so
		// "costdept" updates "costdeptV"; a form without that label is skipped.
		String propStr = null;
		if (propValue instanceof DynamicObject) {
			ILocaleString name = ((DynamicObject) propValue).getLocaleString("name");
			propStr = name.getLocaleValue();
		} else if (propValue instanceof String) {
			propStr = (String) propValue;
		}
		Label propControl = (Label) this.getControl(propName + "V");// 例如部门 公司控件
		if (propControl != null) {
			propControl.setText(propStr);
		}
	}

	/**
	 * 修改部门后，自动填充公司
	 * 
	 * @param dept
	 */
	protected void deptChange(DynamicObject dept) {
		// The company is derived from the new department and written to the model, and the show
		// type is read for that company ID. At detail level, row 0's entrycostdept becomes the
		// department, which runs the entry department handling for row 0.
		Long companyId = 0L;
		if (dept != null) {
			IDataModel model = getModel();
			Long deptId = (Long) dept.getPkValue();
			companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
			model.setValue("company", companyId);
			int showType = 1;
			String billtype = (String) this.getModel().getValue("formid");
			if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
				showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
			}
			// 费用承担方式为明细时，修改组织，第一行承担部门自动和组织一致
			if (showType == 2) {
				DynamicObjectCollection expItems = this.getModel().getEntryEntity("expenseentryentity");
				if (expItems.size() > 0)
					this.getModel().setValue("entrycostdept", dept, 0);
			}
		}

		// Runs even when the department is null, which blanks the "orgV" label.
		refreshBaseInfoLabel("org", dept);
	}

	protected void checkExpenseItem(DynamicObject costDept, int rowIndex) {
		// Nothing happens when the row has no expense item. An item that fails validation for the
		// row is cleared.
		Long expItemId = ErCommonUtils.getPk(getModel().getValue("expenseitem", rowIndex));
		if (expItemId == null) return;

		if (!ExpenseItemServiceHelper.checkExpenseItem(this.getModel(), rowIndex, expItemId)) {
			// 清空费用项目这一列
			getModel().setValue("expenseitem", null, rowIndex);
		}
	}

	/**
	 * 根据费用承担部门和财务组织获取承担公司。
	 * 
	 * @param propName
	 * @param costDept
	 */
	protected void costDeptChange(String propName, DynamicObject costDept) {
		// Returns early on a null department. Without a company, isModeOne stays true and showType
		// stays 1, so the derive-cost-company branch is taken.
		if (costDept == null) return;
		IDataModel model = getModel();
		boolean isModeOne = true;
		int showType = 1;

		refreshBaseInfoLabel(propName, costDept);
		Long costDeptId = (Long) costDept.getPkValue();

		DynamicObject company = (DynamicObject) model.getValue("company");

		if (company != null) {
			String billtype = (String) this.getModel().getValue("formid");
			if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
				showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
			}
			model.setValue("expensesassumeshowtypes", String.valueOf(showType));
			isModeOne = "0".equals(ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue()));
		}

		// 费用承担公司解绑配置为不带出模式，不进行承担公司自动获取，以及关联操作逻辑
		boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;

		// Here the cost company is not derived. Under unbinding in mode "0", every row gets the
		// department and the header cost company. In other modes the rows get the department
		// inside beginInit/endInit, so no change handling runs, and each cell is redrawn.
		if (isNotRelated || !isModeOne) {
			// 获取对应费用承担方式的值
			DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
			int entryRowCount = model.getEntryRowCount("expenseentryentity");
			for (int i = 0; i < entryRowCount; i++) {
				if (isModeOne) {
					model.setValue("entrycostdept", costDeptId, i);
					model.setValue("entrycostcompany", costCompany, i);
				} else {
					// 赋值时不触发值变更联动
					model.beginInit();
					model.setValue("entrycostdept", costDeptId, i);
					model.endInit();
					this.getView().updateView("entrycostdept",i);
				}
			}
		} else {
			// The cost company is derived from department, current cost company and company unless
			// the bill is at show type 3 and not an exception bill. A null or 0 result returns
			// early, so no entry rows change.
			if (showType != 3 || isShowTypeExceptionBill()) {
				DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
				CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept,
						costCompany, company);
				Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
				model.setValue("costcompany", costCompanyId);
				costCompany = (DynamicObject) model.getValue("costcompany");
				refreshBaseInfoLabel("costcompany", costCompany);
				if (costCompanyId == null || costCompanyId.compareTo(Long.valueOf("0")) == 0) return;
			}

			int entryRowCount = model.getEntryRowCount("expenseentryentity");
			// At show type 3 on ordinary bills only row 0 takes the department.
			if (showType == 3 && entryRowCount > 0 && !isShowTypeExceptionBill()) {
				model.setValue("entrycostdept", costDeptId, 0);
			}

			String changeapplier = this.getPageCache().get("er_changeapplier");
			// && binds tighter than ||, so all rows are overwritten at show type 1, or at show
			// type 3 when the page cache holds "er_changeapplier"; show type 2 leaves the rows
			// alone.
			if (showType == 1 || (changeapplier != null) && showType == 3) {
				for (int i = 0; i < entryRowCount; i++) {
					model.setValue("entrycostdept", costDeptId, i);
				}
			}
		}

		// In use modes other than "0" the header cost center is reinitialized after a department
		// change.
		if (!isModeOne) {
			// 修改部门后，重置成本中心
			ErCostCenterUtil.initHeadCostCenter(this.getView(), false);
		}
	}

	/**
	 * 费用承担公司变更时，修改明细承担公司的值
	 * 
	 */
	protected void costCompanychange(DynamicObject propValue) {
		// At show types 1 and 3 every row's cost company is overwritten; at show type 2 only row 0
		// is, and only if a row exists. Each write runs the entrycostcompany handling in
		// propertyChanged.
		IDataModel model = getModel();
		Object company = model.getValue("company");
		int showType = 1;
		String billtype = (String) this.getModel().getValue("formid");
		if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
			showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
		}
		int entryRowCount = model.getEntryRowCount("expenseentryentity");
		if (showType == 1 || showType == 3) { // 同步所有明细行的承担公司
			for (int i = 0; i < entryRowCount; i++) {
				model.setValue("entrycostcompany", propValue, i);
			}
		} else if (showType == 2) {
			// 费用承担方式为明细时,只同步第一行的承担公司
			if ((showType == 2) && (entryRowCount > 0)) {
				getModel().setValue("entrycostcompany", propValue, 0);
			}
		}
	}

	/**
	 * 费用承担方式为明细时，第一行承担公司变更同步到表头
	 * 
	 */
	protected void entryCostCompanyChange(int index, DynamicObject propValue) {
		// Only at show type 2 and only for row 0 is the change copied into the header costcompany;
		// other rows and show types leave the header alone.
		IDataModel model = getModel();
		Object company = model.getValue("company");

		int showType = 1;
		String billtype = (String) this.getModel().getValue("formid");
		if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
			showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
		}
		if (showType == 2) {
			if (index == 0) {
				getModel().setValue("costcompany", propValue);
			}
		}
	}

	/**
	 * 明细承担部门变更时，刷新明细承担公司及成本中心
	 * 
	 */
	protected void entryCostDeptChange(DynamicObject costDept, int rowIndex) {

		// Null departments are ignored; the caller restores the old value first.
		if (costDept == null) return;

		IDataModel model = getModel();
		String billtype = (String) this.getModel().getValue("formid");
		DynamicObject company = (DynamicObject) model.getValue("company");

		Long costDeptId = (Long) costDept.getPkValue();
		int showType = 1;

		if (company != null && !ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
			showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
		}
		
		// A missing company is looked up as ID 0 to get the use mode.
		boolean isModeOne = "0".equals(ErCommonUtils
				.getCostOrgUseMode(company == null ? Long.valueOf(0L) : (Long) company.getPkValue()));
		
		// The row cost company is derived only in use mode "0" and only when the bill is not at
		// show type 3 or is an exception bill.
		if ((showType != 3 || isShowTypeExceptionBill()) && isModeOne) {
			DynamicObject costCompany = (DynamicObject) model.getValue("entrycostcompany", rowIndex);
			CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany,
					company);
			Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
			model.setValue("entrycostcompany", costCompanyId, rowIndex);
		}
		
		// Outside mode "0", show type 3 sets the row cost center from the department; other show
		// types reinitialize it for the row.
		if (!isModeOne) {// 非单一模式时刷新明细成本中心
			if (showType == 3) {
				ErCostCenterUtil.setCostCenterByCostDept(getView(), "expenseentryentity", costDept, rowIndex, -1);
			} else {
				ErCostCenterUtil.initEntryCostCenter(getModel(), "expenseentryentity", rowIndex, -1);
			}
		}

		// 第一行明细承担部门变更时，表头承担部门与之保持一致
		if (company != null && rowIndex == 0) {
			if (showType == 2 || showType == 3) {
				model.setValue("costdept", costDeptId);
			}
		}
	}

	/**
	 * 明细删除行后，按新的第一行刷新表头承担部门、承担公司及成本中心
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		// The show type here is a string from CommonServiceHelper, not the integer used elsewhere.
		String showType = CommonServiceHelper.getBillCostOrgShowType(getView());
		if ("expenseentryentity".equals(entryName)) {
			int[] rowIndexs = e.getRowIndexs();
			// 删除第一行的明细时，重新计算
			for (int row : rowIndexs) {
				if (row == 0) {
					int count = getModel().getEntryRowCount("expenseentryentity");
					if (count > 0) {
						Object entrycostdept = getModel().getValue("entrycostdept", 0);
						Object entrycostcompany = getModel().getValue("entrycostcompany", 0);

						// When the new row 0 has both department and company, the header
						// department is set without change handling and redrawn, and the company
						// is copied for show type "2", or "3" on non-exception bills. When only
						// the department is set, the row is recomputed through
						// entryCostDeptChange.
						if (entrycostdept != null) {
							// 设置表头的承担部门
							if (entrycostcompany != null) {
								// 设置值不触发数据联动
								this.getModel().beginInit();
								getModel().setValue("costdept", entrycostdept);
								this.getModel().endInit();
								getView().updateView("costdept");
								// 设置表头的承担公司
								if (StringUtils.equals(showType, "2")
										|| (StringUtils.equals(showType, "3") && !isShowTypeExceptionBill()))
									getModel().setValue("costcompany", entrycostcompany);
							} else
								entryCostDeptChange((DynamicObject) entrycostdept, 0);
						}

						// 表头成本中心刷新
						String centerKey = "std_entrycostcenter";
						if (getModel().getProperty(centerKey) == null) {
							centerKey = "entrycostcenter";
						}
						Object entryCostCenter = getModel().getValue(centerKey, 0);
						if (entryCostCenter != null) {
							getModel().setValue("std_costcenter", entryCostCenter);
						}

						// Handling ends after the first matching row; when no rows remain, the
						// loop stops without changing the header.
						return;
					}
					break;
				}
			}
		} else {
			return;
		}
	}

	/**
	 * 弹出窗口回调
	 */
	@Override
	@SdkDeprecated
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// 变更申请人回调
		String actionId = e.getActionId();
		// Only a non-null result from the change-applier dialog is applied.
		if ("er_changeapplier".equals(actionId) && e.getReturnData() != null) {
			
			Map map = (Map) e.getReturnData();
			// 最后一个参数为：原始类。 =this.getClass 决定了复用性
			Class src = this.getClass();
			ChangeApplierServiceHelper.doChangeApplier(getView(), map, src);
			
		}
	}

	/**
	 * 校验关联申请单是否有效，删除无效的关联申请单行
	 */
	private void checkApplyValid(IDataModel model, String filterType) {
		// Skipped entirely when the ext.cancel.checkapplyvalid setting is true or there are no
		// linked apply rows.
		if (ErStdConfig.getBoolean("ext.cancel.checkapplyvalid")) return;
		DynamicObjectCollection writeOffApplyEntry = model.getEntryEntity("writeoffapply");
		if (writeOffApplyEntry.isEmpty()) return;

		List<Integer> noExistRow = new LinkedList<Integer>();
		Set<String> allBillNoSet = getAllBillNoSet(filterType);
		// A row is dropped only when its applybillno is not in the open set and its source type is
		// blank or er_dailyapplybill; rows from other source types are always kept.
		for (int i = 0; i < writeOffApplyEntry.size(); i++) {
			DynamicObject entry = writeOffApplyEntry.get(i);
			String sourceBillType = entry.getString("sourceapplybilltype");
			if (!allBillNoSet.contains(entry.getString("applybillno"))
					&& (StringUtils.isBlank(sourceBillType) || "er_dailyapplybill".equals(sourceBillType))) {
				noExistRow.add(i);
			}
		}

		// Indexes gathered in one pass are deleted in a single call, so earlier deletions do not
		// shift the later indexes.
		int[] noExistIndexs = noExistRow.stream().mapToInt(Integer::intValue).toArray();
		model.deleteEntryRows("writeoffapply", noExistIndexs);

	}

	/**
	 * 获取当前过滤类型下所有未核销完的申请单单号
	 * 
	 * @param filterType
	 * @return
	 */
	private Set<String> getAllBillNoSet(String filterType) {
		String selectFieds = "id as billid,billno,applier,org,company";
		// Open apply bills are those in status "E" with some entry balance above zero. Filter type
		// "0" narrows by applier and company, "1" by org, "2" by company, and any other value adds
		// nothing.
		QFilter qFilter = new QFilter("billstatus", QCP.equals, "E");
		qFilter.and(new QFilter("expenseentryentity.orgiexpebalanceamount", QCP.greater_than, BigDecimal.ZERO));
		switch (filterType) {
		case "0":
			qFilter.and(new QFilter("applier", QCP.equals, getFilterTypeId("applier")));
			qFilter.and(new QFilter("company", QCP.equals, getFilterTypeId("company")));
			break;
		case "1":
			qFilter.and(new QFilter("org", QCP.equals, getFilterTypeId("org")));
			break;
		case "2":
			qFilter.and(new QFilter("company", QCP.equals, getFilterTypeId("company")));
			break;
		default:
			break;
		}
		DynamicObjectCollection allBills = QueryServiceHelper.query("er_dailyapplybill", selectFieds,
				new QFilter[] { qFilter });

		// Collecting into a set drops bill numbers that appear in more than one result row.
		return new HashSet<>(allBills).stream().map(v -> v.getString("billno"))
				.collect(Collectors.toSet());
	}

	private Long getFilterTypeId(String type) {
		// Only company, org and applier are read from the model; any other key, or an empty field,
		// yields 0.
		if (!(org.apache.commons.lang.StringUtils.equals("company", type)
				|| org.apache.commons.lang.StringUtils.equals("org", type)
				|| org.apache.commons.lang.StringUtils.equals("applier", type)))
			return 0L;
		DynamicObject typeObject = (DynamicObject) this.getModel().getValue(type);
		return typeObject == null ? Long.valueOf(0L) : (Long) typeObject.getPkValue();
	}

	/**
	 * 费用承担方式为明细级时，仍按表头处理费用承担的单据
	 * 
	 * @return
	 */
	private boolean isShowTypeExceptionBill() {
		// Apply-project, cost-estimate, apply-pay, repayment, share and withholding bills are
		// handled at header level even under detail-level show types.
		String entityId = this.getView().getEntityId();
		return ErEntityTypeUtils.isApplyProjectBill(entityId)
				|| ErEntityTypeUtils.isCostEstimateBill(entityId)//费用预估单
				|| ErEntityTypeUtils.isApplyPayBill(entityId)
				|| ErEntityTypeUtils.isRepaymentBill(entityId) || ErEntityTypeUtils.isShareBill(entityId)
				|| ErEntityTypeUtils.isWithholdingBill(entityId);
	}

}
