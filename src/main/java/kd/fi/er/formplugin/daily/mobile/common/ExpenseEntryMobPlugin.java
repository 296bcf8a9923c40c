/*
 * Drives the mobile card lists of expense rows and asset rows on several expense bill types. A tap
 * on an add button or a card row opens a detail sub-form of formType "6", chosen by the bill's
 * entity type, and passes currency, companies and flags in customParam. When that form closes,
 * closedCallBack recomputes write-offs, contract write-offs, receive amounts, withholding tax and
 * invoice-pool amounts for that kind of bill. Row taps are guarded by a per-user, per-page DLock
 * plus a timestamp in the page cache, which is cleared on close, on a failed open, or when an
 * extension cancels. ErExtHelper extension cases run before a form is shown and before and after
 * the close handling.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.orm.ORM;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.field.writeoffmoney.PrePayContractWriteOffFields;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.invoice.utils.WithholdingTaxUtils;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.util.TempEncashAmountUtils;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.daily.web.workflow.ErMobWorkFlowOtherViewEditUtils;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;
import kd.fi.er.formplugin.mobile.ErReimburseUpRequestMobPlugin;
import kd.fi.er.formplugin.util.OffsetUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 移动端-共有的费用明细插件
 */
public class ExpenseEntryMobPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

	private static Log logger = LogFactory.getLog(ExpenseEntryMobPlugin.class);

	private static final String LOAN_EXPENSE_FORM = "er_loan_expense_entry";

	private static final String APPLY_EXPENSE_FORM = "er_apply_expense_entry";

	private static final String REIMBURSE_EXPENSE_FORM = "er_reimburse_expense_mb";

	private static final String PREPAY_EXPENSE_FORM = "er_prepay_expense_entry";

	private static final String APPLY_PROJECT_FORM = "er_apply_project_entry";

	private static final String ER_PUB_REIM_ASSETENTRY_MB = "er_pub_reim_assetentry_mb";

	/**
	 * 预约报销控制单录入明细
	 */
	private static final String REIMCTL_APPLY_FORM = "er_reimctl_apply_entry";

	/**
	 * Action ids whose closing triggers the expense refresh in closedCallBack; REIMCTL_APPLY_FORM
	 * is not in it, so closing that form only releases the row-tap guard.
	 */
	private static final List<String> EXPENSE_FORM = Lists.newArrayList(LOAN_EXPENSE_FORM, APPLY_EXPENSE_FORM,
			REIMBURSE_EXPENSE_FORM, "er_pub_reim_expense_mb", PREPAY_EXPENSE_FORM, APPLY_PROJECT_FORM);

	/**
	 * Both keys route to addExpenseByHand in click, with the detail form picked from the bill
	 * type.
	 */
	private static final List<String> EXPENSE_ADD_BTN = Lists.newArrayList("btn_expense_add", "btn_next_add_expense"); // 费用明细增行按钮

	/**
	 * Flipped on each tap of expenseflex or flex_arow and then used as the visibility of the
	 * expense entry grid.
	 */
	private boolean showExpenseInfo = true; // 是否显示费用明细信息

	/**
	 * Flipped by flex_arow_asset in click and used as the visibility of the assetentry grid.
	 */
	private boolean showAssetEntry = true;

	/** 子表单防重标志常量 */
	private static final String SHOW_FORM_LOCK_CACHE_KEY = "er_expense_showform_opening";
	/** 多实例DLock前缀 */
	private static final String SHOW_FORM_DLOCK_PREFIX = "fi_er_expense_showform_";
	/** 防重锁超时时间(ms) */
	private static final long SHOW_FORM_LOCK_TIMEOUT = 5000L;
	/** DLock等待时间(ms) */
	private static final long SHOW_FORM_DLOCK_WAIT = 500L;

	/**
	 * 基于DLock的防重判断
	 *
	 * @return true 表示允许打开，false 表示已有弹层打开中
	 */
	private boolean tryAcquireShowLock() {
		// The key joins the current user id and the page id, so only taps by the same user on the
		// same page block each other; other pages never contend.
		String dlockKey = SHOW_FORM_DLOCK_PREFIX + RequestContext.get().getCurrUserId() + "_"
				+ getView().getPageId();
		try {
			DLock dLock = DLock.create(dlockKey);
			try {
				// Waits at most 500 ms; if another request holds the same key the tap is dropped
				// rather than queued.
				if (!dLock.tryLock(SHOW_FORM_DLOCK_WAIT)) {
					return false;
				}
				long now = System.currentTimeMillis();
				// The DLock only guards this check-and-set; the lasting "sub-form opening" marker
				// is the timestamp in the page cache, which outlives the DLock closed in the
				// finally block.
				String flag = getPageCache().get(SHOW_FORM_LOCK_CACHE_KEY);
				if (StringUtils.isNotBlank(flag)) {
					long lockTime = Long.parseLong(flag);
					// Example: a flag stamped at 10,000 ms and a tap at 13,000 ms gives 3,000 <=
					// 5,000, so the tap is refused; a tap at 15,001 ms gives 5,001, the flag
					// counts as stale, a warning is logged and the flag is overwritten.
					if (now - lockTime <= SHOW_FORM_LOCK_TIMEOUT) {
						return false;
					}
					logger.warn("[ExpenseEntryMobPlugin] 检测到子表单防重标志僵死(已持有{}ms)，自动放行并重置",
							now - lockTime);
				}
				// Stamping the current time marks a form as opening until releaseShowLock removes
				// it or the 5 s timeout passes.
				getPageCache().put(SHOW_FORM_LOCK_CACHE_KEY, String.valueOf(now));
				return true;
			} finally {
				// Runs on both the true and the false return, so the distributed lock is never
				// held past this method.
				dLock.close();
			}
		} catch (Exception e) {
			// Any failure creating or using the lock lets the tap through; the page-cache flag may
			// then be unset, so a second tap is not blocked.
			logger.error("[ExpenseEntryMobPlugin] tryAcquireShowLock 异常，降级放行", e);
			return true;
		}
	}

	/** 释放防重标志 */
	private void releaseShowLock() {
		// Removing the key lets the next tryAcquireShowLock pass at once instead of waiting out
		// the 5 s timeout.
		getPageCache().remove(SHOW_FORM_LOCK_CACHE_KEY);
	}

	/**
	 * 注册点击事件
	 */
	@SuppressWarnings("deprecation")
	@SdkDeprecated
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 给按钮注册监听
		addClickListeners("btn_expense_add", "btn_next_add_expense", "label_expense_delete", "label_expense_done",
				"btn_add_invoice");
		addClickListeners("expenseflex", "flex_arow"/* 展开更多标签 收起更多标签 */, "btn_asset_add", "label_asset_delete",
				"label_asset_done", "flex_arow_asset");
		// 给分录卡片注册行点击事件
		AbstractGrid expenseGrid = getView().getControl("expenseentryentity");
		expenseGrid.addRowClickListener(this);
		AbstractGrid assetentry = getView().getControl("assetentry");
		if (assetentry != null) {
			assetentry.addRowClickListener(this);
		}
		BasedataEdit expItem = (BasedataEdit) getControl("expenseitem");
		// Every F7 selection on expenseitem is cancelled, so the base-data lookup never opens on
		// this form.
		expItem.addBeforeF7SelectListener(args -> args.setCancel(true));
	}

	/**
	 * 新建数据后清理首行费用明细
	 * @param args
	 */
	@Override
	public void afterCreateNewData(EventObject args) {
		super.afterCreateNewData(args);
		// Only the row at index 0 is removed, and only when the new bill already has expense rows.
		if (this.getModel().getEntryRowCount("expenseentryentity") > 0){
			this.getModel().deleteEntryRow("expenseentryentity", 0);
		}
	}

	/**
	 * 初始化数据
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Recomputes the expense total shown on the page once data is bound.
		CommonViewControlUtil.setExpenseAmount(getModel(), getView());

		// The key is present only while the asset list is in delete mode; without it the asset
		// list is put back in normal mode, with the delete label shown, the done label hidden and
		// per-row flags reset.
		String delete = getPageCache().get("label_asset_delete");
		if (StringUtils.isEmpty(delete)) {
			assetEntrySetVisible(true, false);
		}
	}

	/**
	 * 按钮点击事件
	 */
	@SuppressWarnings("deprecation")
	@SdkDeprecated
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Every tap, including the expand and collapse toggles, is rejected while company is
		// empty.
		if (getModel().getValue("company") == null) {
			getView().showErrorNotification(
				ResManager.loadKDString(	
					"申请人公司为空，请联系管理员设置。",
					"ExpenseEntryMobPlugin_0",
					"fi-er-formplugin",
					new Object[0]));
			return;
		}
		// costcompany is required for every bill type except reimbursement-control application
		// bills.
		if (!ErEntityTypeUtils.isReimCtlApplyBill(getView().getEntityId()) && getModel().getValue("costcompany") == null) {
			getView().showErrorNotification(
					ResManager.loadKDString(
						"费用承担公司为空，请联系管理员设置。",
						"ExpenseEntryMobPlugin_1",
						"fi-er-formplugin",
						new Object[0]));
			return;
		}

		Control control = (Control) evt.getSource();
		String key = control.getKey();

		// The bill's entity type name picks the detail form for the add buttons below.
		String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
		if (EXPENSE_ADD_BTN.contains(key)) {
			// 如果add或者nextadd按钮点击事件
			DynamicObject currency = (DynamicObject) getModel().getValue("currency");
			if (currency == null) {
				getView().showErrorNotification(
					ResManager.loadKDString(
						"未设置本位币，请联系管理员。",
						"ExpenseEntryMobPlugin_2",
						"fi-er-formplugin",
						new Object[0]));
				return;
			}
			// If the entity matches none of the checks, formid stays the empty string and is still
			// passed to addExpenseByHand.
			String formid = "";
			// 根据单据类型确定明细表单
			if (ErEntityTypeUtils.isDailyApplyBill(entityName)) {
				formid = APPLY_EXPENSE_FORM;
			} else if (ErEntityTypeUtils.isDailyLoanBill(entityName)) {
				formid = LOAN_EXPENSE_FORM;
			} else if (ErEntityTypeUtils.isDailyReimburseBill(entityName)) {
				formid = REIMBURSE_EXPENSE_FORM;
			} else if (ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
				formid = "er_pub_reim_expense_mb";
			} else if (ErEntityTypeUtils.isPrePayBill(entityName)) {
				formid = PREPAY_EXPENSE_FORM;
			} else if (ErEntityTypeUtils.isReimCtlApplyBill(entityName)) {
				formid = REIMCTL_APPLY_FORM;
			} else if (ErEntityTypeUtils.isApplyProjectBill(entityName)) {
				formid = APPLY_PROJECT_FORM;
			}
			addExpenseByHand(formid);
		} else if ("label_expense_delete".equals(key)) {
			// 删除
			getView().setVisible(false, "label_expense_delete");
			getView().setVisible(true, "label_expense_done");

			// Delete mode sets mobiledeldoneflag to 1 on every expense row; doneVisible sets them
			// all back to 0.
			for (int rowIndex = 0; rowIndex < getModel().getEntryRowCount("expenseentryentity"); rowIndex++) {
				getModel().setValue("mobiledeldoneflag", 1, rowIndex);
			}
		} else if ("label_expense_done".equals(key)) {
			// 完成
			doneVisible();
		} else if (StringUtils.equals("expenseflex", key) || StringUtils.equals("flex_arow", key)) {
			// 收起 展开更多信息
			showExpenseInfo = !showExpenseInfo;
			getView().setVisible(showExpenseInfo, "expenseentryentity");
		} else if (StringUtils.equals("btn_asset_add", key)) {
			addExpenseByHand(ER_PUB_REIM_ASSETENTRY_MB);
		} else if ("label_asset_delete".equals(key)) {
			// Besides switching the labels, this stores the "label_asset_delete" page-cache key
			// that afterBindData and closedCallBack read to keep delete mode.
			assetEntrySetVisible(false, true);
		} else if ("label_asset_done".equals(key)) {
			// The key is removed here because assetEntrySetVisible only ever adds it and never
			// removes it.
			getPageCache().remove("label_asset_delete");
			assetEntrySetVisible(true, false);
		} else if ("flex_arow_asset".equals(key)) {

			showAssetEntry = !showAssetEntry;
			getView().setVisible(showAssetEntry, "assetentry");
		}
	}

	/**
	 * 费用明细增行操作
	 * 
	 * @param formid
	 *            增行的移动端单据FormId
	 */
	protected void addExpenseByHand(String formid) {

		// The method is protected and can be called without going through click, so it repeats the
		// currency check itself.
		DynamicObject currency = (DynamicObject) getModel().getValue("currency");
		if (currency == null) {
			getView().showErrorNotification(
					ResManager.loadKDString(
						"未设置本位币，请联系管理员。",
						"ExpenseEntryMobPlugin_2",
						"fi-er-formplugin",
						new Object[0]));
			return;
		}

		// 设置传参
		Map<String, Object> param = new HashMap<String, Object>();
		// 是否启用外币
		param.put("iscurrency", getModel().getValue("iscurrency"));
		// 本位币
		param.put("currency", currency.getPkValue().toString());

		DynamicObject costCompany = (DynamicObject) getModel().getValue("costcompany");
		if (costCompany != null)
			param.put("costcompany", ErCommonUtils.getPk(costCompany));
		param.put("isquerybudget", (Boolean) getModel().getValue("isquerybudget"));
		// The multi-reimburser flag is sent only for daily and public reimbursement bills.
		if (ErEntityTypeUtils.isDailyReimburseBill(getView().getEntityId())
				|| ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId()))
			param.put("ismultireimburser", (Boolean) getModel().getValue("ismultireimburser"));
		
		// Project-detail and asset forms get their own titles; every other formid, including an
		// empty one, is titled as expense detail.
		String formName = "";
		if (APPLY_PROJECT_FORM.equals(formid) ) {
			formName = ResManager.loadKDString("立项明细","ExpenseEntryMobPlugin_4","fi-er-formplugin",new Object[0]);
		} else if (ER_PUB_REIM_ASSETENTRY_MB.equals(formid)) {
			formName = ResManager.loadKDString("资产信息","ExpenseEntryMobPlugin_5","fi-er-formplugin",new Object[0]);
		}else {
			formName = ResManager.loadKDString("费用明细","ExpenseEntryMobPlugin_3","fi-er-formplugin",new Object[0]);
		}

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("formType", "6");
		paramMap.put("formId", formid);
		paramMap.put("customParam", param);
		// With needCallBack set, the close reaches closedCallBack, which matches the action id
		// against these same form ids.
		paramMap.put("needCallBack", true);
		paramMap.put("formName", formName);
		// doParamMap runs before the extension case, so a subclass's changes to paramMap are
		// visible to extensions.
		doParamMap(paramMap);
		Object[] extParams = {getView(), getModel(), param, paramMap};
		Boolean showForm = true;
	    // The extension receives this class, formid and the view, model, param and paramMap; a
	    // non-null first result decides whether the form opens, and no result leaves the default
	    // true.
	    List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_SUPERBEFORESHOWFORM, new Object[]{ExpenseEntryMobPlugin.class, formid, false, extParams});
	    if (!result.isEmpty() && result.get(0) != null) {
	    	showForm = (Boolean) result.get(0);
	    }
		if (showForm) {
			// This path does not call tryAcquireShowLock and uses ShowPageUtils directly rather
			// than showSubFormSafely.
			ShowPageUtils.showPage(paramMap,this);
		}

	}

	/**
	 * 安全地打开子表单：若showForm抛出异常，释放防重标志后再向上抛出。
	 * 正常流程不主动释放，由closedCallBack统一释放。
	 */
	private void showSubFormSafely(Map<String, Object> paramMap) {
		try {
			ShowPageUtils.showPage(paramMap, this);
		} catch (Exception e) {
			// closedCallBack never runs for a form that failed to open, so the flag is cleared
			// here; otherwise taps would stay blocked until the 5 s timeout.
			releaseShowLock();
			logger.error("[ExpenseEntryMobPlugin] showSubFormSafely failed, lock released", e);
			throw e;
		}
	}

	/**
	 * 完成时页面组件可见性处理
	 */
	private void doneVisible() {
		// Leaves delete mode: the delete label comes back, the done label is hidden and every
		// row's mobiledeldoneflag returns to 0.
		getView().setVisible(true, "label_expense_delete");
		getView().setVisible(false, "label_expense_done");

		for (int rowIndex = 0; rowIndex < getModel().getEntryRowCount("expenseentryentity"); rowIndex++) {
			getModel().setValue("mobiledeldoneflag", 0, rowIndex);
		}
	}

	/**
	 * 弹窗返回监听
	 */
	@SuppressWarnings("deprecation")
	@SdkDeprecated
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// 释放子表单防重标志
		if (EXPENSE_FORM.contains(event.getActionId())
				|| ER_PUB_REIM_ASSETENTRY_MB.equals(event.getActionId())
				|| REIMCTL_APPLY_FORM.equals(event.getActionId())) {
			// The guard is released before the extension check, so a cancelled refresh still frees
			// row taps; REIMCTL_APPLY_FORM is tested separately because EXPENSE_FORM does not
			// contain it.
			releaseShowLock();
		}
		IDataModel model = getModel();

		// 执行扩展回调方法
		Object[] extParams = {getView(), event.getReturnData()};
		Boolean continueDefault = true;
	    // A false first result skips all built-in refresh below, but the after-close extension at
	    // the end still runs.
	    List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_BEFORECLOSEDCALLBACK, new Object[]{ExpenseEntryMobPlugin.class, event.getActionId(), false, extParams});
	    if (!result.isEmpty() && result.get(0) != null) {
	    	continueDefault = (Boolean) result.get(0);
	    }

		if (EXPENSE_FORM.contains(event.getActionId()) && continueDefault) {
			String entityId = getView().getEntityId();
			if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
				// 刷新报销金额
				refreshAmount(model, getView());

				// The write-off area is re-evaluated only for daily reimbursement bills on a
				// MobileBillView.
				if (getView() instanceof MobileBillView
						&& ErEntityTypeUtils.isDailyReimburseBill(entityId)) {

					ErReimburseUpRequestMobPlugin.hiddenOrShowWriteOff(getModel(), getView(), false);
				}

				// 刷新冲销单据信息
				int entryRowCount = getModel().getEntryRowCount("writeoffmoney");
				for (int i = 0; i < entryRowCount; i++) {
					getView().updateView("curraccloanamount", i);
				}
				// 对公报销单刷新收款信息及合同冲销
				if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
					int count = model.getEntryRowCount("expenseentryentity");
					String billPayerType = (String) model.getValue("billpayertype");
					// The receiving account is rebuilt only when there is exactly one expense row
					// and the payer type is "bos_user".
					if (count == 1 && StringUtils.equals(billPayerType, "bos_user")) {
						PublicBillUtil.refreshAccountEntry(model);
					}

					// 冲销处理
					PublicBillUtil.writeOffContract(model, PublicContractWriteOffFields.getInstance());
					String writeOffType = (String) model.getValue("writeofftype");
					// With write-off type "1", each contract row's current write-off is recomputed
					// from its own contractwriteoff; for example, two contract rows give two
					// calls, with indexes 0 and 1.
					if ("1".equals(writeOffType) && model.getEntryRowCount("contractentry") > 0) {
						DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
						for (int i = 0; i < contracts.size(); i++) {
							PublicBillUtil.refreshContractCurrWriteAmount(model,
									contracts.get(i).getBigDecimal("contractwriteoff"), i);
						}
					}
					PublicBillUtil.updateContractWriteoffView(model, getView());

				}
				// 更新发票自动匹配按钮可用性
				InvoiceUtils.updateAutomapinvoiceEnable(getView(),"automapinvoice");
				// 刷新发票池中费用明细的报销金额
				refreshInvoicePoolReimburseAmount(model);
			} else if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
				TempEncashAmountUtils.loan_refreshReceiveAmount(getModel());
				TempEncashAmountUtils.loan_getEncashedAmount(getModel());
			} else if (ErEntityTypeUtils.isPrePayBill(entityId)) {
				// A prepay bill gets a blank receiving row if it has none, before its receive
				// amounts are recomputed.
				int count = model.getEntryRowCount("accountentry");
				if (count == 0) {
					model.createNewEntryRow("accountentry");
				}

				TempEncashAmountUtils.loan_refreshReceiveAmount(getModel());
				TempEncashAmountUtils.loan_getEncashedAmount(getModel());

				DynamicObjectCollection expenseList = model.getEntryEntity("expenseentryentity");
				if (expenseList != null && !expenseList.isEmpty()) {
					for (int i = 0; i < expenseList.size(); i++) {
						// Copies each row's expeapprovecurramount into expnonpayamount at the same
						// index, relying on the entry collection order matching the model row
						// index.
						BigDecimal expeapprovecurramount = expenseList.get(i).getBigDecimal("expeapprovecurramount");
						model.setValue("expnonpayamount", expeapprovecurramount, i);
					}
				}

				// 冲销处理
				PublicBillUtil.calPreContractMoney(model, PrePayContractWriteOffFields.getInstance());
				// Unlike public reimbursement, prepay reads its write-off type from the company
				// parameter "er010" rather than from the bill's writeofftype field.
				String writeOffType = (String) ErCommonUtils.getEMParameter(
						ErCommonUtils.getPk(model.getValue("company")), "er010");
				if ("1".equals(writeOffType) && model.getEntryRowCount("contractentry") > 0) {
					DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
					for (int i = 0; i < contracts.size(); i++) {
						PublicBillUtil.refreshContractCurrWriteAmount(model,
								contracts.get(i).getBigDecimal("contractwriteoff"), i);
					}
				}
				PublicBillUtil.updateContractWriteoffView(model, getView());
			} else if (ErEntityTypeUtils.isApplyProjectBill(entityId)) {
				// Only the first expense row's entrywltype and entrywlunit are copied to the
				// header; later rows are ignored, and nothing is written when there are no rows.
				if(getModel().getEntryRowCount("expenseentryentity")>0){
					//反写立项的物料类型和计量单位到申请单
					Object newWltype =getModel().getValue("entrywltype",0);
					Object newWlunit =getModel().getValue("entrywlunit",0);
					getModel().setValue("wltype", newWltype);
					getModel().setValue("wlunit", newWlunit);
				}
			}

			// These three steps run for every expense form, after the bill-specific branch.
			WithholdingTaxUtils.calHeadWithholdingTax(getView());
			CommonViewControlUtil.expensePageRules(model, getView());
			CommonViewControlUtil.setExpenseAmount(model, getView());
			
			if (LOAN_EXPENSE_FORM.equals(event.getActionId())
					&& ErEntityTypeUtils.isDailyLoanBill(getView().getEntityId())) {
				// On a daily loan bill, if any expense row came from an upstream bill, the add
				// button is hidden; nothing here shows it again.
				if (hasUpstreamLoanEntry(model)) {
					getView().setVisible(Boolean.FALSE, "btn_expense_add");
				}
			}

		} else if (ER_PUB_REIM_ASSETENTRY_MB.equals(event.getActionId()) && continueDefault) {
			// The asset branch runs only when the bill has an assetentry property, since only some
			// layouts define it.
			if (getModel().getProperty("assetentry") != null) {
				if (getModel().getEntryRowCount("assetentry") > 0) {
					getView().setVisible(true, "assetflex");

					// Delete icons on the asset cards are shown only while the page-cache delete
					// key is present.
					hiddenOrShowAssetDeleteIcon(getPageCache().get("label_asset_delete") != null);
				}
				if (getControl("label_asset_amount") != null) {
					CommonViewControlUtil.setAmountToLabel(getModel(), getView(), "assetentry", "assetcurrexpenseamount",
							"label_asset_amount", (DynamicObject) getModel().getValue("currency"));
				}
			}
		}

		// Runs for every action id, including non-expense forms and the case where the first
		// extension returned false, and reuses the same view and return-data array.
		ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_AFTERCLOSEDCALLBACK, new Object[]{ExpenseEntryMobPlugin.class, event.getActionId(), false, extParams});
	}

	private void hiddenOrShowAssetDeleteIcon(boolean show) {
		// 设置资产分录删除图标的可见性
		int assetRowCount = getModel().getEntryRowCount("assetentry");
		CardEntry assetCard = getControl("assetentry");
		for (int rowIndex = 0; rowIndex < assetRowCount; rowIndex++) {
			assetCard.setChildVisible(show, rowIndex, "image_asset_delete");
		}
	}

	/**
	 * 判断费用明细分录中是否存在来自上游单据的行
	 * @param model
	 * @return
	 */
	private static boolean hasUpstreamLoanEntry(IDataModel model) {
		int rowCount = model.getEntryRowCount("expenseentryentity");
		if (rowCount <= 0)
			return false;
		DynamicObjectCollection entries = model.getEntryEntity("expenseentryentity");
		for (int i = 0; i < rowCount; i++) {
			String sourceBillId = entries.get(i).getString("sourcebillid");
			// A blank id and "0" both mean no upstream bill; for example, rows holding "0", "" and
			// "1001" return true on the third row.
			if (StringUtils.isNotBlank(sourceBillId) && !"0".equals(sourceBillId))
				return true;
		}
		return false;
	}

	/**
	 * Empty hook that a subclass can override to change paramMap before it goes to the extension
	 * and ShowPageUtils.
	 */
	@SdkDeprecated
	protected void doParamMap(Map<String, Object> paramMap) {
	}

	/**
	 * 刷新报销金额
	 * 
	 * @param model
	 */
	public static void refreshAmount(IDataModel model, IFormView view) {
		// Sorting, write-off distribution and currency conversion run between beginInit and
		// endInit; the header totals and labels are set only after endInit.
		model.beginInit();
		String writeOffType = (String) model.getValue("writeofftype");
		// 冲销单排序
		WriteOffMoneyUtils.sortWriteOffEntry(view);
		WriteOffMoneyUtils.writeOffMoney(model, writeOffType, view);
		// 计算冲销明细单据币别金额
		if (WriteOffTypeEnum.ORGI_WO.getValue().equalsIgnoreCase(writeOffType)) {

			if (model.getEntryRowCount("writeoffmoney") > 0) {
				for (int i = 0; i < model.getEntryRowCount("writeoffmoney"); i++) {
					// 冲销金额类型的冲销核销
					BigDecimal woAmount = (BigDecimal) model.getValue("accloanamount", i);
					AmountUtils.refreshCurrAmount(model, woAmount, "curraccloanamount", "loanexchangerate",
							"writeoffquotetype", i);
				}
			}

			if (model.getEntryRowCount("writeoffapply") > 0) {
				for (int i = 0; i < model.getEntryRowCount("writeoffapply"); i++) {
					BigDecimal woApplyAmount = (BigDecimal) model.getValue("reimbursedamount", i);
					AmountUtils.refreshCurrAmount(model, woApplyAmount, "reimbursedcurramount",
							"applyexchangerate", "writeoffapplyquotetype", i);
				}
			}
		}
		model.endInit();
		// 设置表头冲销金额汇总
		OffsetUtils.setHeadSumOffsetAmount(model);

		CommonUtilHelper.setWriteOffAmountLable(model, view);

		// The total offset is stored before refreshReceiveAmount runs, and the receive label is
		// written last from the refreshed amounts.
		BigDecimal totalOffsetAmount = ReimburseUtils.sumOffsetAmount(model, view);
		model.setValue("totaloffsetamount", totalOffsetAmount);

		WriteOffMoneyUtils.refreshReceiveAmount(model, writeOffType, view);
		// 设置收款金额标签
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		// Writes the receiveamount of accountentry into label_account_amount, using the bill
		// currency.
		CommonViewControlUtil.setAmountToLabel(model, view, "accountentry", "receiveamount",
				"label_account_amount", currency);
	}

	/**
	 * 更新发票池信息中费用明细合计的分摊金额
	 * @param model
	 *            数据模型
	 */
	private void refreshInvoicePoolReimburseAmount(IDataModel model) {
		//判断是否存在发票池字段
		if(model.getProperty("billingpoolid")==null){
			return;
		}
		//判断是否存在发票统计
		if(model.getProperty("invoiceentry")==null){
			return;
		}
		//判断是否有发票
		int invoiceRowCount = model.getEntryRowCount("invoiceentry");
		if(invoiceRowCount <= 0){
			return;
		}
		// 发票索引
		int[] allInvoiceIndexes = InvoiceUtils2.getIndexes(model,"invoiceentry");

		List<Long> invoiceIdList = InvoiceUtils2.getPkValueSet(model,"invoiceentry", allInvoiceIndexes);
		if(invoiceIdList.isEmpty()){
			return;
		}

		// The set drops duplicate invoice ids before the amounts are updated per invoice.
		Set<Long> invoiceIdSet = new HashSet<>(invoiceIdList.size());
		invoiceIdSet.addAll(invoiceIdList);

		// The cached invoice relations are cleared first, so the update below does not reuse
		// relation data cached before the rows changed.
		InvoiceUtils2.clearCacheRelation();

		RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmountByInvoiceId(getView(),invoiceIdSet);
	}

	/**
	 * 删除费用明细，刷新汇总
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		if ("expenseentryentity".equalsIgnoreCase(e.getEntryProp().getName())) {
			int entryRowCount = getModel().getEntryRowCount("expenseentryentity");
			// When the last expense row is deleted, the whole view is refreshed before the total
			// is recomputed.
			if (entryRowCount <= 0) {
				getView().updateView();
			}
			CommonViewControlUtil.setExpenseAmount(getModel(), getView());
			// 刷新当前收款金额
			refreshEncashedAmount();
		}else if ("assetentry".equals(e.getEntryProp().getName())) {
			// When the asset list becomes empty, it returns to normal mode and the delete-mode key
			// is dropped.
			DynamicObjectCollection assetentry = getModel().getDataEntity(true).getDynamicObjectCollection("assetentry");
			if (assetentry.isEmpty()) {
				assetEntrySetVisible(true, false);
				getPageCache().remove("label_asset_delete");
			}
		}
	}

	/**
	 * 删除明细监听
	 */
	@Override
	public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
		// 获取删除行的key值
		String name = e.getEntryProp().getName();
		if ("expenseentryentity".equalsIgnoreCase(name)) {
			// Only the expense total is recomputed here; receive amounts are refreshed in
			// afterDeleteRow instead.
			CommonViewControlUtil.setExpenseAmount(getModel(), getView());
		}
	}

	/**
	 * 更新收款金额
	 */
	protected void refreshEncashedAmount() {
		String entityId = getView().getEntityId();
		// Reimbursement bills refresh using their writeofftype; loan and prepay bills use the same
		// two loan helpers; other bill types do nothing.
		if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
			String writeOffType = (String) getModel().getValue("writeofftype");
			WriteOffMoneyUtils.refreshReceiveAmount(getModel(), writeOffType, getView());
		} else if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
			// 获取已收款金额
			TempEncashAmountUtils.loan_refreshReceiveAmount(getModel());
			TempEncashAmountUtils.loan_getEncashedAmount(getModel());
		} else if (ErEntityTypeUtils.isPrePayBill(entityId)) {
			// 获取已收款金额
			TempEncashAmountUtils.loan_refreshReceiveAmount(getModel());
			TempEncashAmountUtils.loan_getEncashedAmount(getModel());
		}
	}

	/**
	 * 分录行点击事件
	 */
	@SuppressWarnings("deprecation")
	@SdkDeprecated
	@Override
	public void entryRowClick(RowClickEvent evt) {
		CardEntry source = (CardEntry) evt.getSource();
		// Expense rows on apply-pay bills never open a form; asset rows always do.
		if (("expenseentryentity".equals(source.getEntryKey()) && (!ErEntityTypeUtils.isApplyPayBill(getView().getEntityId()))) || "assetentry".equals(source.getEntryKey())) {
			// 防重判断（DLock方案）
			if (!tryAcquireShowLock()) {
				return;
			}
			Map<String, Object> paramMap = new HashMap<String, Object>();
			// 这是要传递到费用明细表单的参数
			Map<String, Object> param = new HashMap<String, Object>();
			String formName = ResManager.loadKDString("费用明细","ExpenseEntryMobPlugin_3","fi-er-formplugin",new Object[0]);
			if(!"assetentry".equals(source.getEntryKey())) {

				// Every unsaved expense row gets an id before its detail form opens.
				setAndGetSelectedRowEntryId();
				// Tapping a row also leaves expense delete mode.
				doneVisible();
				String entityId = getView().getEntityId();
				if (ErEntityTypeUtils.isDailyApplyBill(entityId)) {
					paramMap.put("formId", APPLY_EXPENSE_FORM);
				} else if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
					paramMap.put("formId", LOAN_EXPENSE_FORM);
					// 分录来自上游单据时传递来源单据信息
					int i = getModel().getEntryCurrentRowIndex("expenseentryentity");
					String sourceBillId = getModel().getValue("sourcebillid", i).toString();
					if (!sourceBillId.isEmpty() && !"0".equals(sourceBillId)) {
						// 上游传递的情况
						param.put("sourcebillid", sourceBillId);
						param.put("rowindex", i);
					}
				} else if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
					paramMap.put("formId", REIMBURSE_EXPENSE_FORM);
					// 设置是否多报销人
					param.put("ismultireimburser", (Boolean) getModel().getValue("ismultireimburser"));
				} else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
					paramMap.put("formId", "er_pub_reim_expense_mb");
					// 设置是否多报销人
					param.put("ismultireimburser", getModel().getValue("ismultireimburser"));
				} else if (ErEntityTypeUtils.isPrePayBill(entityId)) {
					paramMap.put("formId", PREPAY_EXPENSE_FORM);
				} else if (ErEntityTypeUtils.isReimCtlApplyBill(entityId)) {
					paramMap.put("formId", REIMCTL_APPLY_FORM);
				} else if (ErEntityTypeUtils.isApplyProjectBill(entityId)) {
					paramMap.put("formId", APPLY_PROJECT_FORM);
					formName = ResManager.loadKDString("立项明细","ExpenseEntryMobPlugin_4","fi-er-formplugin",new Object[0]);
				}
			} else {
				paramMap.put("formId", ER_PUB_REIM_ASSETENTRY_MB);
				formName = ResManager.loadKDString("资产信息","ExpenseEntryMobPlugin_5","fi-er-formplugin",new Object[0]);
			}
			
			paramMap.put("formName", formName);
			paramMap.put("formType", "6");
			// 币别
			DynamicObject currency = (DynamicObject) getModel().getValue("currency");
			param.put("currency", currency.getPkValue());
			// 费用承担公司
			DynamicObject costCompany = (DynamicObject) getModel().getValue("costcompany");
			if (costCompany != null)
				param.put("costcompany", ErCommonUtils.getPk(costCompany));
			// 申请人公司
			DynamicObject company = (DynamicObject) getModel().getValue("company");
			if (company != null)
				param.put("company", company.getPkValue().toString());
			// 分录的序号
			param.put("index", evt.getRow());
			param.put("entryedit", true);
			// 是否启用外币
			param.put("iscurrency", getModel().getValue("iscurrency"));
			// 单据状态
			param.put("billstatus", getModel().getValue("billstatus"));
			// 是否追加预算
			param.put("isquerybudget", (Boolean) getModel().getValue("isquerybudget"));
			
			// Adds the parameters needed for editing while the bill is in approval.
			ErMobWorkFlowOtherViewEditUtils.setWorkFlowParams(param, getView()); // 设置审批中编辑参数
			
			// 将可编辑行为缓存在customParam中，传输到下一页面
			ShowPageUtils.setFormStatusToCustomParam(param, getView());

			paramMap.put("customParam", param);
			paramMap.put("needCallBack", true);

			doParamMap(paramMap);
			// 执行扩展回调方法
			Object[] extParams = {getView(), getModel(), param, paramMap};
			Boolean showForm = true;
		    // A non-null first result decides whether the form opens; no result leaves the default
		    // true.
		    List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_SUPERBEFORESHOWFORM, new Object[]{ExpenseEntryMobPlugin.class, paramMap.get("formId"), false, extParams});
		    if (!result.isEmpty() && result.get(0) != null) {
		    	showForm = (Boolean) result.get(0);
		    }
			if (showForm) {
				// try-catch 释放锁，防止 showForm 异常后防重标志永久滞留
				showSubFormSafely(paramMap);
			} else {
				// 扩展取消打开子表单，需主动释放 tryAcquireShowLock() 刚加的防重标志
				releaseShowLock();
			}
		}
	}

	/**
	 * 为未分配主键的费用明细行生成ID
	 */
	protected void setAndGetSelectedRowEntryId() {
		DynamicObjectCollection expenceEntry = getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
		// One id is generated per row up front but is used only where the pk is 0; for example,
		// with three rows where only row 1 is unsaved, row 1 gets ids[1] and ids[0] and ids[2] go
		// unused.
		long[] ids = ORM.create().genLongIds(getView().getEntityId(), expenceEntry.size());
		for(int i = 0; i < expenceEntry.size(); i++) {
			DynamicObject entryEntity = expenceEntry.get(i);
			Long entryId = (Long)entryEntity.getPkValue();
			if (Objects.equals(entryId, 0L)) {
				entryEntity.set("id", ids[i]);
			}
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {

	}
	
	private void assetEntrySetVisible(boolean delVisible, boolean doneVisible) {
		// Entering delete mode (delVisible false) records the page-cache key; leaving it never
		// removes the key, so callers remove it themselves.
		if (!delVisible) {
			getPageCache().put("label_asset_delete", "true");
		}
		
		String entry = "assetentry";
		if (getModel().getProperty(entry) == null) {
			return;
		}
		IDataModel model = getModel();
		DynamicObjectCollection assetentry = model.getDataEntity(true).getDynamicObjectCollection(entry);
		// An empty asset list always shows the delete label and hides the done label and
		// assetflex, whatever the arguments are.
		if (assetentry.isEmpty()) {
			getView().setVisible(true, "label_asset_delete");
			getView().setVisible(false, "label_asset_done");
			getView().setVisible(false, "assetflex");

			hiddenOrShowAssetDeleteIcon(!delVisible);
			return;
		}
		
		getView().setVisible(delVisible, "label_asset_delete");
		getView().setVisible(doneVisible, "label_asset_done");

		// In delete mode every asset row's assetmobiledeldoneflag becomes 1; in normal mode it
		// becomes 0.
		assetEntrySetVisible(!delVisible, 0, assetentry.size());
		hiddenOrShowAssetDeleteIcon(!delVisible);
	}
	
	private void assetEntrySetVisible(boolean visible, int start, int end) {

		for (int rowIndex = start; rowIndex < end; rowIndex++) {
			// Writes 1 or 0 for each row from start up to, but not including, end.
			getModel().setValue("assetmobiledeldoneflag", visible ? 1 : 0, rowIndex);
		}
	}

}
