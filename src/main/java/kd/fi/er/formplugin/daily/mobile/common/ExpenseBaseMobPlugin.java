/*
 * Drives the mobile expense bill forms: it sets defaults when a bill is created, loaded, bound or
 * copied, and keeps dependent fields in step when the user edits the head. Field edits arrive in
 * propertyChanged, which sends each key field to a helper that recomputes related values, such as
 * company to currency, funding company, suppliers and repayment date, or cost department to cost
 * company and entry rows. Changing the applier is a round trip: click opens a popup, and
 * closedCallBack applies the returned applier, department and company. It then prunes linked apply
 * bills that fall outside the company's filter range and refreshes account currency and receive
 * amounts through changeAppilerinfoAndAccInfo. The page cache carries the consignorId and the
 * pageCopyData flag between these steps.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.pub.ProfitcenterUtils;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.LoanBalanceServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.util.CommonModelControlUtil;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.mobile.amount.query.AmountQueryAndReimburseForMobUtils;
import kd.fi.er.formplugin.util.DataCopyUtils;
import kd.fi.er.formplugin.util.FormOperateUtil;
import kd.fi.er.formplugin.web.ErTripReimAutoWriteDescription;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared base for the mobile bill plugins; it handles clicks on the change-applier labels and row
 * clicks, and subclasses can override the protected hooks deptChange, setDeptInfo and
 * hideBillHead.
 */
public class ExpenseBaseMobPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

    private static final String LB_CHANGE = "lb_change";
    private static final Log logger = LogFactory.getLog(ExpenseBaseMobPlugin.class);
    /*
     * 代申请人移动端CODE
     */
    private static final String ER_DAILY_APPLIER_MOB = "er_daily_applier_mb";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the change label and the add-payer label open the same applier-change flow in
        // click.
        addClickListeners(new String[]{"lb_change", "labelap_addpayer"});
        this.costCenterF7Filter();
    }

    /**
     * Attaches one shared F7 listener to the head and the entry cost-center fields, so both
     * lookups use the same filter. Either control may be missing on a given form, so each is
     * checked for null before the listener is added.
     */
    private void costCenterF7Filter() {
        BasedataEdit costCenterF7 = (BasedataEdit) this.getControl("std_costcenter");
        BasedataEdit entryCostCenterF7 = (BasedataEdit) this.getControl("std_entrycostcenter");
        BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(this.getView());
        if (costCenterF7 != null) {
            costCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
        if (entryCostCenterF7 != null) {
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
        // Both registered labels take the same path; the popup it opens returns through
        // closedCallBack under ER_DAILY_APPLIER_MOB.
        if (StringUtils.equals(key, "lb_change") || StringUtils.equals(key, "labelap_addpayer")) {
            // 更换申请人
            CommonViewControlUtil.changeApplier(entityName, this, this.getView());
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化页面
        CommonModelControlUtil.initPage(this.getModel(), this.getView());

        // When the cost-org check fails, the main toolbars are hidden so the new bill has no save
        // or submit actions.
        if (!ErCostCenterUtil.checkCostOrg(this, "6")) {
            this.getView().setVisible(false, new String[] {"tbmain", "mtoolbarap"});
        }
        // Runs after initPage, so costcompany already holds its initial value when the default
        // funding company is chosen.
        this.setFundingOrg();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the "ok" callback closes the view. On a non-list view the changed flag is cleared
        // first, so the close does not treat the bill as holding unsaved edits.
        if ("ok".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
            if (!(this.getView() instanceof ListView)) {
                this.getModel().setDataChanged(false);
            }
            this.getView().close();
        }
    }

    /**
     * Set default funding org where pay expense from.
     */
    private void setFundingOrg() {

        IDataModel model = this.getModel();
        Object costCompany = model.getValue("costcompany");

        if (this.isNeedToSetPayCompany() && costCompany != null) {
            DynamicObject fundingCompany = CoreBaseBillServiceHelper
                    .getDefaultPayCompany((DynamicObject) costCompany);
            model.setValue("paycompany", fundingCompany);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = getModel();
        String billStatus = (String) model.getValue("billstatus");
        // For any status other than A or D, the delete, change-applier and add-expense controls
        // are hidden. afterDoOperation shows lb_change again after a successful unsubmit.
        if (!StringUtils.equalsAnyIgnoreCase(billStatus, new CharSequence[] {"A", "D"})) {
            this.getView().setVisible(false, new String[] {"label_expense_delete"});
            this.getView().setVisible(false, new String[] {"lb_change"});
            this.getView().setVisible(false, new String[] {"btn_expense_add"});
        }

        CommonServiceHelper.setUnsubmitToVisible(this.getModel(), this.getView(), "bar_unsubmit");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏申请人信息
        this.hideBillHead(this.getView());
        IFormView parentView = this.getView()
                .getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView != null) {
            logger.info("父亲页面是:" + parentView.getEntityId());
            this.hideBillHead(parentView);
        }

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String entityId = this.getView().getEntityId();

        // 复制单据特殊处理
        if ((ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(entityId)
                || ErEntityTypeUtils.isDailyApplyBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)
                || ErEntityTypeUtils.isReimCtlApplyBill(entityId)) && FormOperateUtil.isCopyOperate(e)) {
            DataCopyUtils.handleData(model, view);
        }
        // 初始化未还款金额
        this.initaccbalamount();

        // 币别为空时取本位币
        Object currencyDO = model.getValue("currency");
        // An empty currency is filled with the base currency that follows from company and cost
        // company. For example, a copied bill with no currency takes the base currency of its cost
        // company's accounting setup.
        if (currencyDO == null) {
            Long companyId = ErCommonUtils.getPk(model.getValue("company"));
            Long costCompanyId = ErCommonUtils.getPk(model.getValue("costcompany"));
            Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, costCompanyId);
            model.setValue("currency", currencyId);
        }

        // Bills created by a push can reach this point with no paycompany. For those the default
        // is filled here, but a value carried over from the source is kept.
        if (model.getDataEntity().getDataEntityState().isPushChanged() && this.isNeedToSetPayCompany()) {
            Object payCompany = model.getValue("paycompany");
            if (payCompany == null) {
                this.setFundingOrg();
            }
        }
        // 单据使用模式处理
        CoreBaseBillServiceHelper.setBillCostOrgUseMode(model);
        // 设置利润中心
        if (model.getProperty("head_profitcenter") != null) {
            ProfitcenterUtils.showProfitcenter(this.getView(), model, Boolean.FALSE);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Marks the page as a copy in the page cache, for code that reads pageCopyData later in
        // this page's life.
        this.getPageCache().put("pageCopyData", "true");
        // 复制后处理引入数据
        DataCopyUtils.afterCopyBill(this.getModel(), this.getView());

        String formId = this.getView().getEntityId();
        // 对公报销、预付、还款、申请付款单据复制后校验往来单位
        if (ErEntityTypeUtils.isPublicReimburseBill(formId) || ErEntityTypeUtils.isPrePayBill(formId)
                || ErEntityTypeUtils.isRepaymentBill(formId) || ErEntityTypeUtils.isApplyPayBill(formId)) {
            this.checkBillPayer();
        }
    }

    /**
     * Checks that a copied counterparty still exists and is enabled, and only warns without
     * stopping the user. billpayertype holds the entity name to load from, and the lookup reads
     * only the enable flag for the payer's id. If the record is missing or disabled, the payer is
     * cleared, an error names the old payer, and accountentry is emptied because its rows were
     * built for that payer.
     */
    private void checkBillPayer() {
        IDataModel model = this.getModel();
        // 校验往来单位的有效性，仅提示，不阻断用户操作
        String billpayertype = (String) model.getValue("billpayertype");
        DynamicObject billpayerid = (DynamicObject) model.getValue("billpayerid");
        // With no payer there is nothing to check.
        if (billpayerid == null) {
            return;
        }
        String seletefields = "enable";
        QFilter filter = new QFilter("id", "=", billpayerid.getPkValue());
        DynamicObject payerRecord = BusinessDataServiceHelper.loadSingleFromCache(billpayertype, seletefields,
                new QFilter[] {filter});
        // 当前往来单位被禁用或不存在时，清空并提示
        if (payerRecord == null || !payerRecord.getBoolean("enable")) {
            model.setValue("billpayerid", null);
            this.getView()
                    .showErrorNotification(String.format(ResManager.loadKDString("当前往来单位%s不存在或已禁用。",
                            "ErExpenseBaseEdit_16", "fi-er-formplugin", new Object[0]), billpayerid.get("name")));
            AmountQueryAndReimburseForMobUtils.clearEntry(model, "accountentry");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read. For a batch change the other rows' new
        // values are ignored, except where a helper receives the whole valueSet.
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        switch (propName) {
            case "applier":
            case "currency": {
                // 初始化未还款金额
                this.initaccbalamount();
                // 更新费用金额
                CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
                break;
            }
            case "org": {
                // deptChange sets company from the new department, which can make this method run
                // again for "company".
                this.deptChange((DynamicObject) propValue);
                break;
            }
            case "expenseitem": {
                // 事由摘要为空时重新带出事由摘要
                Object description = this.getModel().getValue("description");
                if (description == null || ((String) description).isEmpty()) {
                    ErTripReimAutoWriteDescription.setDiscription(this.getView());
                }
                break;
            }
            case "costcompany":
            case "company": {
                // Both company fields feed the same chain: currency refresh, repayment date,
                // default funding company, auto-invoice switch for the new organization's id, and
                // cost-org use mode. The auto-invoice step is skipped when the field was cleared.
                DailyBillServiceHelper.refreshCurrency(this.getView(), valueSet);
                this.refreshRepaymentDate();
                // 设置资金承担组织字段
                this.setFundingOrg();
                if (propValue != null) {
                    // 自动开票开关设置
                    InvoiceUtils.changeAutoInvoice(this.getModel(), this.getView(),
                            (Long) ((DynamicObject) propValue).getPkValue());

                }
                CoreBaseBillServiceHelper.setBillCostOrgUseMode(this.getModel());
                Long companyId = 0L;
                DynamicObject company = null;
                // Supplier refresh always keys on the head company. For a costcompany change it
                // reads the head value from the model, and for a company change it takes the new
                // value; 0 means no company.
                if ("costcompany".equals(propName)) {
                    company = (DynamicObject) this.getModel().getValue("company");
                } else {
                    company = (DynamicObject) valueSet[0].getNewValue();
                }
                if (company != null) {
                    companyId = (Long) company.getPkValue();
                }
                PublicBillUtil.refreshSuplier(this.getModel(), propName, companyId);
                if ("company".equals(propName)) {
                    // Row index -1 makes the entry-level refresh cover the expense rows rather
                    // than a single row, which is done only when the head company itself changed.
                    PublicBillUtil.refreshEntrySuplier(this.getModel(), "company", companyId, -1);
                }
                break;
            }
            case "bizdate": {
                this.refreshRepaymentDate();
                break;
            }
            case "std_costcenter": {
                // Only a leaf cost center pushes its values to the head. Choosing a parent node
                // leaves the head fields as they were.
                if (!ErCostCenterUtil.isLeafCostCenter(propValue)) {
                    break;
                } else {
                    ErCostCenterUtil.headCostCenterChange(this.getView(), propValue, true);
                }
                break;
            }
            case "costdept": {
                // 成本部门改变，联动更新费用承担公司
                this.costDeptChange((DynamicObject) propValue);
                break;
            }
            case "entrycostcompany": {
                DynamicObject headCompany = (DynamicObject) this.getModel().getValue("company");
                if (headCompany != null) {
                    // Entry supplier refresh for just the changed row (the row index from the
                    // change set), keyed on the head company; it is skipped when the head company
                    // is empty.
                    PublicBillUtil.refreshEntrySuplier(this.getModel(), "entrycostcompany",
                            (Long) headCompany.getPkValue(), valueSet[0].getRowIndex());
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Recomputes repaymentdate from the model on forms that have that field. Other bill types
     * share this plugin without the field, hence the property check.
     */
    private void refreshRepaymentDate() {
        if (this.getModel().getProperty("repaymentdate") != null) {
            this.getModel().setValue("repaymentdate", CoreBaseBillServiceHelper.computeRepaymentDate(this.getModel()));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        IDataModel model = this.getModel();
        //变更前币别
        Long oldCurrencyId = ErCommonUtils.getPk(model.getValue("currency"));
        // 触发代申请人弹框回调事件
        if (ER_DAILY_APPLIER_MOB.equalsIgnoreCase(event.getActionId())) {
            // Extensions registered under FI_ER_SUPERCLOSEDCALLBACK may veto the default handling.
            // The AtomicBoolean holds the verdict because the lambda cannot assign a local
            // variable, and without any extension it stays true. afterClosedCallBack is called
            // whether or not the default handling ran.
            PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null, ISuperClosedCallBack.class, "FI_ER_SUPERCLOSEDCALLBACK", null);
            AtomicBoolean continueDefault = new AtomicBoolean(true);
            pluginProxy.callReplace((plugin) -> {
                continueDefault.set(plugin.beforeClosedCallBack(ExpenseBaseMobPlugin.class, "er_changeapplier", Boolean.TRUE, new Object[] {this.getView(), event.getReturnData()}));
                return null;
            });
            // 如果封装数据返回的值不为空，修改相关依赖字段值
            if (continueDefault.get() && event.getReturnData() != null) {
                // The popup returns a map with applier, org, company, applierpositionstr and tel.
                // applier is read as present whenever the map is returned.
                Map<String, Object> map = (Map<String, Object>) event.getReturnData();
                DynamicObject applier = (DynamicObject) map.get("applier");
                String userId = applier.getString("id");
                IPageCache pageCache = this.getView().getService(IPageCache.class);
                // 设置申请人部门，申请人，申请人岗位
                this.setApplierInfo(model, map);
                this.setDeptInfo(model, map);
                pageCache.put("consignorId", userId);

                // 关联申请单过滤
                if (model.getDataEntity().getDataEntityType().getProperties().containsKey("writeoffapply")) {
                    Long newCompanyID = (Long) ((DynamicObject) model.getValue("company")).getPkValue();
                    Long newCostCompanyID = (Long) ((DynamicObject) model.getValue("costcompany")).getPkValue();
                    // 获取公司参数：关联申请单过滤范围
                    String filterType = ErCommonUtils.getEMParameter(newCompanyID, "relatapplybillfilterrange").toString();
                    // 比对变更前后币别是否有所变化
                    Long newCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(newCompanyID, newCostCompanyID);
                    // If the new company pair yields a different base currency than the old bill
                    // currency, every linked apply row is dropped, because those amounts were in
                    // the old currency.
                    if (!newCurrencyId.equals(oldCurrencyId)){
                        model.deleteEntryData("writeoffapply");
                    }
                    // Re-read after the possible deletion, so the loop sees only the rows that
                    // survived the currency check.
                    DynamicObjectCollection writeOffApplyEntry = model.getDataEntity(true).getDynamicObjectCollection("writeoffapply");
                    // 获取相同过滤条件下所有申请单的单据编号
                    if(writeOffApplyEntry.size() > 0) {

                        List<Integer> noExistRow = new LinkedList<>();
                        Set<String> allBillNoSet = this.getAllBillNoSet(filterType);

                        // Each remaining row is kept only if its applybillno is among the bills
                        // that match the company's filter range. For example, rows with numbers X,
                        // Y and Z against a set holding X and Z give noExistRow [1], and only row
                        // 1 is deleted.
                        for (int i = 0; i < writeOffApplyEntry.size(); i++) {
                            if (!allBillNoSet.contains(writeOffApplyEntry.get(i).getString("applybillno"))) {
                                // 记录不在过滤范围内的关联申请单行
                                noExistRow.add(i);
                            }
                        }

                        int[] noExistIndexs = noExistRow.stream().mapToInt(Integer::intValue).toArray();
                        if (noExistIndexs.length > 0) {
                            // All rows are deleted in one call from the collected indexes. The tip
                            // is shown only when at least one row was removed.
                            model.deleteEntryRows("writeoffapply", noExistIndexs);
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("因“关联申请单过滤范围”公司参数设置，申请人等信息变更导致上游费用申请单关联清除，金额不能正常反写。请联系管理员调整参数设置。", "ExpenseBaseMobPlugin_2", "fi-er-formplugin", new Object[0]), 80000);
                        }
                    }
                }

                // 非合同单据重新设置申请人，查询借款余额
                if (!ErEntityTypeUtils.isContractBill(this.getView().getEntityId())) {
                    // Contract bills skip the account-currency and receive-amount refresh after
                    // the applier changes.
                    ExpenseBaseMobPlugin.changeAppilerinfoAndAccInfo(model, this.getView());
                }
                // 对公报销、预付单据：按公司参数设置关联合同
                if (ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())
                        || ErEntityTypeUtils.isPrePayBill(this.getView().getEntityId())) {
                    // relationcontract stays "0" while company is empty; otherwise it comes from
                    // that company's system parameter.
                    String relationcontract = "0";
                    if (model.getValue("company") != null) {
                        relationcontract = SystemParamterUtil
                                .getRelationContract((Long) ((DynamicObject) this.getModel().getValue("company"))
                                        .getPkValue());
                    }
                    model.setValue("relationcontract", relationcontract);
                }
            }
            pluginProxy.callReplace((plugin) -> {
                plugin.afterClosedCallBack(ExpenseBaseMobPlugin.class, "er_changeapplier", Boolean.TRUE, new Object[] {this.getView(), event.getReturnData()});
                return null;
            });
        }
    }

    /**
     * Refreshes the first account row after the applier or company changes. Daily apply,
     * reimbursement-control apply and apply-project bills return at once. The company parameter
     * decides the branch: "1" derives the account currency and rate from the applier's default
     * account, while "0" resets a single account row to the bill currency at rate 1. Any other
     * value, or "0" with a row count other than one, leaves the rows unchanged.
     */
    @SdkDeprecated
    public static void changeAppilerinfoAndAccInfo(IDataModel model, IFormView view) {

        String entityid = view.getEntityId();
        if (ErEntityTypeUtils.isDailyApplyBill(entityid) || ErEntityTypeUtils.isReimCtlApplyBill(entityid)
                || ErEntityTypeUtils.isApplyProjectBill(entityid)) {
            return;
        }
        // 申请人信息变化后处理
        String isgetaccountcurrency = "0";
        if (model.getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil
                    .isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }

        if ("1".equals(isgetaccountcurrency)) {
            model.setValue("iscurrency", Boolean.TRUE);

            // In the "1" branch iscurrency is set even when there are no account rows, and only
            // the row-level work is skipped.
            if (model.getEntryRowCount("accountentry") == 0) {
                return;
            }
            // 收款类型 员工还是公司
            String payertype = (String) model.getValue("payertype", 0);
            // Only an employee payee (er_payeer) on row 0 is switched to the new applier's default
            // account. A company payee keeps its payer, but its receive amount is still recomputed
            // below.
            if ("er_payeer".equals(payertype)) {
                Object currentUser = model.getValue("applier");
                DynamicObject payer = PayeeServiceHelper
                        .getDefaultAccount(Long.valueOf(((DynamicObject) currentUser).getPkValue().toString()));
                model.setValue("payer", payer == null ? null : payer.getPkValue(), 0);
                Map<String, Object> exchangeMap = AmountChangeUtil
                        .getCurrencyByParamentForInit(view, model, isgetaccountcurrency);
                // The three account fields on row 0 are written between beginInit and endInit,
                // then pushed to the view with updateView. The rate-change helper is then called
                // directly with the new rate.
                model.beginInit();
                model.setValue("accountcurrency", exchangeMap.get("currencyId"), 0);
                model.setValue("accexchangerate", exchangeMap.get("exchangeRate"), 0);
                model.setValue("accquotetype", (String) exchangeMap.get("quoteType"), 0);
                model.endInit();
                ErCommonUtils.updateView(view, 0, new String[] {"accexchangerate", "accountcurrency", "accquotetype"});
                AmountChangeUtil
                        .accExchangeRateChange((BigDecimal) exchangeMap.get("exchangeRate"), 0, model, view);

            }
            // 给收款金额赋值
            String billType = model.getDataEntity().getDynamicObjectType().getName();
            // Picks the amount to pay for the bill type, with loanType defaulting to "1". For
            // example, a trip reimburse bill with encashamount 500 gives payAmount 500 and takes
            // loanType from loanchecktype. A daily loan bill uses approveamount and keeps "1".
            BigDecimal payAmount = BigDecimal.ZERO;
            String loanType = "1";
            if (ErEntityTypeUtils.isDailyReimburseBill(billType) || ErEntityTypeUtils.isPublicReimburseBill(billType)) {
                payAmount = (BigDecimal) model.getValue("payamount");
                loanType = (String) model.getValue("writeofftype");
            } else if (ErEntityTypeUtils.isDailyLoanBill(billType)) {
                payAmount = (BigDecimal) model.getValue("approveamount");
            } else if (ErEntityTypeUtils.isTripReimburseBill(billType)) {
                payAmount = (BigDecimal) model.getValue("encashamount");
                loanType = (String) model.getValue("loanchecktype");
            } else if (ErEntityTypeUtils.isTripReqBill(billType)) {
                payAmount = (BigDecimal) model.getValue("encashamount");
            }
            // The receive amount is set only for a positive amount and when row 0 has an account
            // currency, so a null or zero amount leaves the row as it is.
            if (payAmount != null && payAmount.compareTo(BigDecimal.ZERO) > 0
                    && model.getValue("accountcurrency", 0) != null) {
                AmountChangeUtil.setReciveAmount(view, model, payAmount, loanType);
            }

        } else if ("0".equals(isgetaccountcurrency) && model.getEntryRowCount("accountentry") == 1) {
            // Without account-currency derivation the single row pays in the bill currency: rate
            // 1, quote type "0" and accountcurrency equal to currency, after which the rate-change
            // helper runs with 1.
            model.setValue("accexchangerate", BigDecimal.ONE, 0);
            model.setValue("accquotetype", "0", 0);
            model.setValue("accountcurrency", model.getValue("currency"), 0);
            AmountChangeUtil.accExchangeRateChange(BigDecimal.ONE, 0, model, view);
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 获取当前form的父form
        IFormView parentView = this.getView()
                .getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        // 父页面不是移动端列表则返回
        if (parentView != null) {
            String entityId = parentView.getEntityId();
            // Only a parent whose entity id contains "moblist" is refreshed. For any other parent
            // the close proceeds with no refresh.
            if (!entityId.contains("moblist")) {
                return;
            }
            parentView.updateView();
            // Sends the parent's pending actions with this view's response, so the list shows the
            // refreshed data as this form closes.
            this.getView().sendFormAction(parentView);
        }

    }

    /**
     * Lists the bill types that carry a funding (pay) company. It gates setFundingOrg and the
     * push-time default in afterBindData.
     */
    private boolean isNeedToSetPayCompany() {
        String formId = this.getView().getEntityId();
        return ErEntityTypeUtils.isPrePayBill(formId) || ErEntityTypeUtils.isDailyLoanBill(formId)
                || ErEntityTypeUtils.isApplyPayBill(formId) || ErEntityTypeUtils.isDailyReimburseBill(formId)
                || ErEntityTypeUtils.isPublicReimburseBill(formId);
    }

    /**
     * 设置申请人和申请人信息
     */
    private void setApplierInfo(IDataModel model, Map paraMap) {
        // 设置申请人ID
        DynamicObject applier = (DynamicObject) paraMap.get("applier");
        model.setValue("applier", applier == null ? null : applier.getPkValue());
        // 设置申请人信息
        DynamicObject applierobj = (DynamicObject) model.getValue("applier");
        String applierStr = applierobj.getLocaleString("name").getLocaleValue();
        // 设置申请人姓名
        Label applierName = (Label) this.getControl("lb_name");
        applierName.setText(applierStr);
        String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applierobj.getPkValue());
        Image imageap_photo = (Image) this.getControl("imageap_photo");
        imageap_photo.setUrl(applierPicUrl);
        // 设置岗位
        model.setValue("applierpositionstr", paraMap.get("applierpositionstr"));
        // 设置电话
        model.setValue("tel", paraMap.get("tel"));

        if (applier != null) {
            IPageCache pageCache = this.getView().getService(IPageCache.class);
            pageCache.put("consignorId", applier.getString("id"));
        }
    }

    /**
     * 设置申请人部门信息
     */
    protected void setDeptInfo(IDataModel model, Map<String, Object> map) {
        DynamicObject org = (DynamicObject) map.get("org");
        DynamicObject company = (DynamicObject) map.get("company");
        Long orgId = 0L;
        if (org != null) {
            orgId = (Long) org.getPkValue();
        }
        Long companyId = 0L;
        if (company != null) {
            companyId = (Long) company.getPkValue();
        }
        model.setValue("org", orgId);
        model.setValue("costcompany", CoreBaseBillServiceHelper.getAccountOrgId(orgId));
        model.setValue("company", companyId);
        model.setValue("costdept", orgId);
    }

    /**
     * affair hide submitter information
     *
     * @param view
     */
    protected void hideBillHead(IFormView view) {

        // Hides this view's applier block when the given view is in that scene.
        if (CommonServiceHelper.isSCENE(view)) {
            this.getView().setVisible(false, new String[] {"flex_applierinfo"});
        }

    }

    /**
     * 初始化未还款金额 需要关注 币别和申请人两个字段
     */
    private void initaccbalamount() {

        try {
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");

            if (applier == null || currency == null) {
                this.getView().setVisible(false, new String[] {"flex_norepay"});
                return;
            }
            this.getView().setVisible(true, new String[] {"flex_norepay"});

            String sign = currency.getString("sign");
            sign = sign == null ? "¥" : sign;
            int amtprecision = currency.getInt("amtprecision");
            // A currency whose amtprecision is 0 is shown with 2 decimals.
            amtprecision = amtprecision == 0 ? 2 : amtprecision;
            BigDecimal loanBalance = LoanBalanceServiceHelper
                    .getPersonalLoanBalance((Long) applier.getPkValue(), currency.getLong("id"));
            if (loanBalance.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().setVisible(false, new String[] {"flex_norepay"});
                return;
            }
            // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so with precision 2 a balance of
            // 1234.565 shows as 1234.57 before it is formatted for the applier.
            loanBalance = loanBalance.setScale(amtprecision, 4);
            Label loanBalanceLabel = (Label) this.getControl("lab_norepayamount");
            String loanBalanceformat = AmountFormatsUtil
                    .formatMoneyByUser(ErCommonUtils.getPk(applier), currency, loanBalance);
            loanBalanceLabel.setText(loanBalanceformat);
        } catch (Exception e) {
            logger.info(e.getMessage());
            this.getView().setVisible(false, new String[] {"flex_norepay"});
        }

    }


    /**
     * Applies a new head cost department. Nothing happens when it or the head company is empty.
     * isNotRelated holds when the "Costcompany Unbinding" setting is "2" and the company's assume
     * show type is 1; isModeOne holds when the company's cost-org use mode is "0". These choose
     * one of three paths, and outside mode one the head cost center is initialised again at the
     * end.
     */
    private void costDeptChange(DynamicObject costDept) {
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if (costDept == null || company == null) {
            return;
        }
        // 费用承担范围
        int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
        boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
        boolean isModeOne = "0".equals(ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue()));
        IDataModel dataModel = this.getModel();
        // Unbound or not in mode one: every expense row takes the new cost department. In mode one
        // the rows also take the head cost company. For example, with three rows all three
        // entrycostdept values change.
        if (isNotRelated || !isModeOne) {
            DynamicObject costCompany = (DynamicObject) dataModel.getValue("costcompany");
            int entryRowCount = dataModel.getEntryRowCount("expenseentryentity");
            for (int i = 0; i < entryRowCount; i++) {
                dataModel.setValue("entrycostdept", costDept, i);
                if (isModeOne) {
                    dataModel.setValue("entrycostcompany", costCompany, i);
                }
            }
        } else if (showType == 3) {
            if (this.getModel().getEntryRowCount("expenseentryentity") > 0) {
                dataModel.setValue("entrycostdept", costDept, 0);
            }
        } else {
            DynamicObject costCompany = (DynamicObject) dataModel.getValue("costcompany");
            // Otherwise the head cost company is derived from department, current cost company and
            // company. For example, mode "0", show type 2 and a setting other than "2" reach this
            // branch.
            CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany,
                    company);
            Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
            dataModel.setValue("costcompany", costCompanyId);
        }
        // 成本中心模式
        if (!isModeOne) {
            ErCostCenterUtil.initHeadCostCenter(this.getView(), true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IOperationResult result = afterDoOperationEventArgs.getOperationResult();
        // A missing or failed result changes nothing.
        if (result == null || !result.isSuccess()) {
            return;
        }
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case "unsubmit":
                // After a successful unsubmit the bill is editable again, so the change-applier
                // label hidden in afterLoadData is shown once more.
                this.getView().setVisible(true, new String[] {"lb_change"});
                break;
            default:
                break;
        }
    }

    /**
     * Collects the bill numbers (not ids) of daily apply bills in status E that have an expense
     * row with a balance above zero. The company parameter narrows the set: "0" to the same
     * applier and company, "1" to the same department, "2" to the same company, and any other
     * value adds no narrowing. closedCallBack keeps only linked rows whose applybillno is in this
     * set.
     */
    private Set<String> getAllBillNoSet(String filterType) {
        String selectFieds = "id as billid,billno,applier,org,company";
        DynamicObjectCollection allBills;
        QFilter qFilter = new QFilter("billstatus", "=", "E");
        // 余额 > 0
        qFilter.and(new QFilter("expenseentryentity.orgiexpebalanceamount", ">", BigDecimal.ZERO));

        switch (filterType) {
            case "0":
                // 同一申请人/同一法人实体
                qFilter.and(new QFilter("applier", "=", getFilterTypeId("applier")));
                qFilter.and(new QFilter("company", "=", getFilterTypeId("company")));
                break;
            case "1":
                // 同一部门
                qFilter.and(new QFilter("org", "=", getFilterTypeId("org")));
                break;
            case "2":
                // 同一法人实体
                qFilter.and(new QFilter("company", "=", getFilterTypeId("company")));
                break;
            default:
                break;
        }
        allBills = QueryServiceHelper.query("er_dailyapplybill", selectFieds, new QFilter[] {qFilter});
        // The query can return one record per matching expense row, so the same bill number can
        // repeat. Collecting into a set leaves each number once.
        return new HashSet<>(allBills).stream().map(v->v.getString("billno")).collect(Collectors.toSet());
    }

    /**
     * Applies a new department: company is derived from it, and then the assume show type is
     * checked. Vehicle bills, found by formid, keep show type 1. Any other bill reads it from the
     * new company, and at 2 the first expense row's cost department follows the department. A null
     * department does nothing.
     */
    protected void deptChange(DynamicObject dept) {
        if (dept == null) {
            return;
        }
        IDataModel model = this.getModel();
        //初始化公司
        Long deptId = (Long) dept.getPkValue();
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
        model.setValue("company", companyId);
        int showType = 1;
        String billtype = (String) this.getModel().getValue("formid");
        // 非用车单据按公司取费用承担范围
        if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
            showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
        }
        if (showType == 2) {
            DynamicObjectCollection expItems = this.getModel().getEntryEntity("expenseentryentity");
            if (expItems.size() > 0) {
                this.getModel().setValue("entrycostdept", dept, 0);
            }
        }
    }

    /**
     * Returns the id of the head company, org or applier for the query filter, with 0 when the
     * field is empty or the type is not one of these three. company and org read the id field,
     * while applier uses its primary key value.
     */
    private Long getFilterTypeId(String type) {
        if (org.apache.commons.lang.StringUtils.equals("company", type)
                || org.apache.commons.lang.StringUtils.equals("org", type)) {
            DynamicObject typeObject = (DynamicObject) this.getModel().getValue(type);
            return typeObject == null ? 0L : typeObject.getLong("id");
        } else  if (org.apache.commons.lang.StringUtils.equals("applier", type)) {
            DynamicObject typeObject = (DynamicObject) this.getModel().getValue(type);
            return typeObject == null ? Long.valueOf(0L) : (Long) typeObject.getPkValue();
        }
        return 0L;
    }


}
