/*
 * Runs the mobile trip reimbursement bill form: it sets defaults when a bill is created or bound,
 * drives a step-by-step page flow, opens picker popups and applies what they return, and reacts to
 * field edits by recalculating amounts and cost-bearing organisations. The current page number
 * lives in the page cache under "currentStep"; click() reads it and moves it with the next and pre
 * buttons. Each trip row can have its own sub-page, and the page cache key "div2Index" holds the
 * list that maps trip rows to those sub-pages. sendDataToTripFromBillHead pushes head, trip and
 * detail values into those sub-pages, and the "initTripEntry" client callback closes them and
 * rebuilds them through a custom control. Most of the business work goes through helper utilities
 * and through methods this class gets from its superclass or the service interfaces it implements.
 */
package kd.fi.er.formplugin.bill.travel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileFormPosition;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;
import kd.fi.er.business.bizinterface.common.account.IAccountInfoService;
import kd.fi.er.business.bizinterface.common.costorgusemode.ICostOrgService;
import kd.fi.er.business.bizinterface.common.costorgusemode.ITripCostOrgService;
import kd.fi.er.business.bizinterface.common.reimburse.ITripBusinessService;
import kd.fi.er.business.bizinterface.common.reimburse.ITripReimburseBillService;
import kd.fi.er.business.bizinterface.common.user.IUserInfoService;
import kd.fi.er.business.bizinterface.common.writeoffmoney.IClearLoanService;
import kd.fi.er.business.bizinterface.dto.CheckResult;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillService;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.ITripReimburseInterMobService;
import kd.fi.er.business.businessutil.PrintUtil;
import kd.fi.er.business.businessutil.ShowMobSubViewUtil;
import kd.fi.er.business.businessutil.TripReqAndReimburseUtil;
import kd.fi.er.business.businessutil.TripreimburseByStepUtil;
import kd.fi.er.business.businessutil.UserCustomControlUtil;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEnhancedConvertReportUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InterTripUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.business.utils.UnRepaymentAmountUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.Recorder;
import kd.fi.er.formplugin.botp.up.service.BotpDrawServiceStdImpl;
import kd.fi.er.formplugin.botp.up.service.IBotpDrawService;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeProjectF7SelectListener;
import kd.fi.er.formplugin.daily.web.ReceiveEntryPlugin;
import kd.fi.er.formplugin.daily.web.util.TempCheckExpenseItemUtils;
import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForNewTripReimMobAiPlugin;
import kd.fi.er.formplugin.util.DataCopyUtils;
import kd.fi.er.formplugin.util.FormOperateUtil;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The many implemented service interfaces are what make calls such as setUserInfo, setFundingOrg,
 * costDeptChange or setTripEntryDefaultValue work without a receiver, because none of them is
 * declared in this class. HyperLinkClickListener is implemented so the class can register itself
 * on the loan write-off grid.
 */
public final class TripTrimburseInterMobPlugin extends AbstractBillPlugIn implements ITripReimburseBillService, INewTripReimburseBillService,
        ITripReimburseInterMobService, ITripBusinessService, IUserInfoService, IAccountInfoService, ICostOrgService, ITripCostOrgService, IClearLoanService, HyperLinkClickListener {

    /**
     * Used only to trace the closing of trip sub-pages and the trip-count refresh, and to log
     * failures while doing so, so those failures don't break the callback.
     */
    private static final Log logger = LogFactory.getLog(TripTrimburseInterMobPlugin.class);
    /**
     * Serves both as the client callback name checked in clientCallBack and as the ThreadCache key
     * that addClientCallback uses to register that callback at most once per thread.
     */
    private static final String INIT_TRIPENTRY = "initTripEntry";
    /**
     * Wires every control this form listens to. The cost-company and header-project F7 listeners,
     * like the std_project listener, read the department, company and applier each time the picker
     * opens.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Several keys map to one action because the button, icon and label variants of "add
        // account" and "add loan" each raise their own click. click() treats every variant in a
        // group the same way.
        this.addClickListeners("next","pre",
                "bar_save","bar_submit",
                "recdetailinfo",
                "add_account","vectorap_add_account","vectorap_add_account1","labelap_add_account1","add_account1",
                "add_loan", "vectorap_add_loan", "vectorap_add_loan1", "labelap_add_loan1", "add_loan1",
                "flex_add_apply");

        //冲借款分录行超链事件
        AbstractGrid clearLoanEntry = this.getControl("clearloanentry");
        // The grid controls its own hyperlink events, so this registration is what routes clicks
        // on the loan bill number column to hyperLinkClick.
        if (clearLoanEntry != null){
            clearLoanEntry.addHyperClickListener(this);
        }

        //申请人
        BasedataEdit applier = this.getControl("applier");
        if (applier != null) {
            // The standard F7 list is cancelled and replaced by an organisation-user picker. Its
            // selection comes back through closedCallBack under the action id
            // "er_applier_choose_applier", which rebuilds it into list-selection form.
            applier.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                beforeF7SelectEvent.setCancel(true);

                // 单据所在组织
                Long orgId = ErCommonUtils.getPk(this.getModel().getValue("org"));
                // A bill without an organisation still opens the picker, with 0 passed as the
                // organisation id.
                if (orgId == null) {
                    orgId = 0L;
                }

                // The current applier goes in as a one-element list, which the picker helper
                // receives alongside the company and organisation ids. The callback is tied to
                // this plugin's name so the result comes back to this class.
                FormShowParameter formShowParameter = UserCustomControlUtil.buildOrgUserFormShowParameter(ErCommonUtils.getPk(this.getModel().getValue("company")), false, Collections.singletonList(ErCommonUtils.getPk(getModel().getValue("applier"))), orgId,
                        new CloseCallBack(this.getPluginName(), "er_applier_choose_applier"));
                getView().showForm(formShowParameter);
            });
        }
        //行程类型
        BasedataEdit triptype = this.getControl("triptype");
        if(triptype != null){
            // Swaps the trip type picker to the mobile list form and opens it modally. The list is
            // narrowed by the business item number: "InternationalTravel" keeps only international
            // types, "DomesticTravel" keeps only non-international ones, and any other or missing
            // item leaves the list unfiltered.
            triptype.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.setFormId("er_triptype_moblist");
                DynamicObject bizItem = (DynamicObject) this.getModel().getValue("bizitem");
                if(bizItem != null && "InternationalTravel".equals(bizItem.getString("number"))){
                    showParameter.getListFilterParameter().setFilter(new QFilter("isinternational", "=", Boolean.TRUE));
                }else if(bizItem != null && "DomesticTravel".equals(bizItem.getString("number"))){
                    showParameter.getListFilterParameter().setFilter(new QFilter("isinternational", "=", Boolean.FALSE));
                }
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
            });
        }
        //报销负担部门
        BasedataEdit costDeptF7 = this.getControl("costdept");
        if (costDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getModel());
            costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
        //报销负担公司
        BasedataEdit costCompanyF7 = this.getControl("costcompany");
        // costdept and company are read when the picker opens. If either is empty then, the cost
        // company picker gets no department-based filter.
        if (costCompanyF7 != null) {
            costCompanyF7.addBeforeF7SelectListener(event -> {
                Object costDept = this.getModel().getValue("costdept");
                DynamicObject company = (DynamicObject) this.getModel().getValue("company");
                if (company != null && costDept != null) {
                    BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept),
                            ErCommonUtils.getPk(company));
                    beforeCostCompanyF7SelectListener.beforeF7Select(event);
                }
            });
        }
        //报销负担成本中心
        BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(this.getView());
        BasedataEdit costCenter = this.getControl("std_costcenter");
        if (costCenter != null) {
            costCenter.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
        // The entity id of the current view is passed to the header expense-item filter together
        // with "costdept" as the department field it should consult.
        String number = this.getView().getEntityId();
        //费用项目过滤
        BasedataEdit expenseitemF7 = this.getControl("headexpenseitem");
        if (expenseitemF7 != null) {
            expenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number, "costdept"));
        }
        //项目
        BasedataEdit projectF7 = this.getControl("headproject");
        // Requires the applier control; the applier and company are read from the model when the
        // picker opens, and with no company then the picker gets no filter.
        if (projectF7 != null && applier != null) {
            projectF7.addBeforeF7SelectListener(event -> {
                DynamicObject company = (DynamicObject) this.getModel().getValue("company");
                if (company != null) {
                    new BeforeProjectF7SelectListener(ErCommonUtils.getPk(getModel().getValue("applier")),
                            (Long) company.getPkValue()).beforeF7Select(event);
                }
            });
        }
        BasedataEdit projectEdit = this.getView().getControl("std_project");
        if (null != projectEdit) {
            projectEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                Long userId = ErCommonUtils.getPk(this.getModel().getValue("applier"));
                Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
                BeforeProjectF7SelectListener.beforeProjectF7Select(beforeF7SelectEvent,companyId, userId);
            });
        }
        BasedataEdit tripExpenseItemF7 = this.getControl("tripexpenseitem");
        if (tripExpenseItemF7 != null) {
            // The trip expense item picker gets two listeners: the standard department-based
            // filter keyed on "entrycostdept", and the multi-traveller filter below.
            tripExpenseItemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), this.getModel().getDataEntityType().getName(), "entrycostdept"));
            //多人出行时，过滤掉受报销额度控制的费用项目
            tripExpenseItemF7.addBeforeF7SelectListener(m -> {
                ListShowParameter listShowParameter = (ListShowParameter) m.getFormShowParameter();
                // "empquotaapplicablebill" is a comma-separated list from the company parameters.
                // Only when it contains "4" and the bill has more than one traveller are items
                // with isreimburseamountctl = 1 removed. For example, "1,4" with two travellers
                // adds the filter, while "4" with a single traveller adds nothing.
                String empCltBill = (String)ErCommonUtils.getEMParameter(ErCommonUtils.getPk(this.getModel().getValue("company")),"empquotaapplicablebill");
                List list = Arrays.asList(empCltBill.split(","));
                DynamicObjectCollection travelers = (DynamicObjectCollection)this.getModel().getValue("travelers");
                if(list.contains("4") && travelers !=null ){
                    if(travelers.size()>1){//多于1个人=多人
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter(
                                "isreimburseamountctl","!=","1"));
                    }
                }
            });
        }
    }

    /**
     * Fills a new bill in dependency order: applier details for the logged-in user first, then
     * business item, cost department and funding organisation, then the country taken from the
     * cost company. After that it sets defaults for every trip row and its expense rows, the
     * tax-edit flag, and the step mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置申请人信息
        setUserInfo(this.getView(),RequestContext.get().getCurrUserId());
        setBizitem(this.getView());

        initCostCenter(this.getView());// 初始化费用承担部门
        setFundingOrg(this.getView(),false);// 初始化费用承担公司
        // Read after the initialisation calls above, so bdcountry follows whatever cost company
        // those calls left on the bill. Without a cost company, bdcountry is left as is.
        DynamicObject costcompany = (DynamicObject)this.getModel().getValue("costcompany");
        if(costcompany!=null){
            this.getModel().setValue("bdcountry",costcompany.getLong("country.id"));
        }

        // For each trip row, the order is: row defaults, then vehicle expansion when "vehicles" is
        // non-empty, then the default trip expense. Only after those does it set defaults on every
        // expense row of that trip.
        DynamicObjectCollection trips = this.getModel().getEntryEntity("tripentry");
        for (int i=0; i< trips.size(); i++) {
            setTripEntryDefaultValue(this.getView(), i);// 设置行程分录默认值
            String vehicles = (String)this.getModel().getValue("vehicles", i);// 设置交通
            if(StringUtils.isNotEmpty(vehicles)) CoreBaseBillServiceHelper.mulTripVehicle(getModel(), vehicles, i);

            // 添加默认的行程费用
            CoreBaseBillServiceHelper.addDefaultTripExpenseEntry(getModel(), i);

            // The nested expense rows are fetched after addDefaultTripExpenseEntry, so any row
            // that call added also gets its defaults here.
            DynamicObjectCollection entrys = trips.get(i).getDynamicObjectCollection("entryentity");
            for (int j=0; j<entrys.size(); j++)
                setExpenseEntryDefaultValue(getModel(), j, i); // 设置报销明细默认值
        }

        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        // Whether tax amount and rate may be edited depends on the bill's company and is stored on
        // the bill as "itemamountedit".
        boolean allowEditTaxAndTaxrate = ErCommonUtils.isAllowEditTaxAndTaxrate(ErCommonUtils.getPk(company));
        this.getModel().setValue("itemamountedit", allowEditTaxAndTaxrate);

        // 综合分步配置的结果来设置新增启用分步的值
        int result = TripreimburseByStepUtil.getStepAndAutoIntResult(getView());
        this.getModel().setValue("enablestep", result);
    }

    /**
     * Runs every display refresh after data is bound: entry flags, mobile dates, organisation
     * rules, cost-bearing display modes, copy clean-up, account and unpaid-amount labels, invoice
     * count, currency-formatted amount labels, push clean-up, and the starting page. The
     * data-changed flag is saved first and restored partway through, so the initialisation writes
     * before the restore do not make the bill look edited.
     */
    @Override
    public void afterBindData(EventObject e){
        //停用bindData中设置脏的影响，保证能正常保存
        boolean ischanged = this.getModel().getDataChanged();
        // Runs before the flag is restored, so setting the integer fields on every account and
        // loan row does not count as a user change.
        this.setEntryNotNullInteger();
        setDateMob();
        setOrgMustInput(getView());//控制组织必录
        collapseEntryFlex(this.getView());// 折叠费用
        CommonServiceHelper.getDeductibleTaxShowType(getModel(), getView());//控制进项税抵扣显示状态
        setExpenseAssumeShowTypes(this.getModel());//控制报销负担部门显示状态
        enableAlterCostOrgInfo(this.getModel());//是否允许操作费用承担相关组织
        CoreBaseBillServiceHelper.setBillCostOrgUseMode(this.getModel()); //根据公司中费用承担体系设置
        String billStatus = (String)this.getModel().getValue("billStatus");
        setLoanCheckType(this.getView());
        // Only bills whose status is A or D refresh the funding organisation (with true as the
        // flag) and re-derive expense-field defaults. Bills in any other status keep what was
        // stored.
        if(ErBillStatusEnum.A.toString().equals(billStatus) || ErBillStatusEnum.D.toString().equals(billStatus)){
            setFundingOrg(this.getView(),true);
            handleExpenseFieldDefaultValue(this.getModel());
        }
        //复制后处理数据
        if (FormOperateUtil.isCopyOperate(e) && StringUtils.equalsIgnoreCase((String) this.getModel().getValue("billstatus"), "A")) {
            DataCopyUtils.handleData(this.getModel(), this.getView());
            clearEntryAfterCopyData(getModel());
        }
        initAccountEntry(getView());
        setUnpaidAmount(this.getView(), "lab_norepayamount");
        setInvoicenoExt(getView());//设置发票号
        CoreBaseBillServiceHelper.setValueVhc(this.getModel());

        CommonServiceHelper.setMulWayToVisible(getModel(), getView());//设置收款条目可见性

        // Restores the flag captured before the writes above. Changes made after this point, such
        // as the push clean-up, are not covered by the restore.
        getModel().setDataChanged(ischanged);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity(true);

        //设置分步发票数量
        DynamicObjectCollection invoiceEntryDOs = bill.getDynamicObjectCollection("invoiceentry");
        // Sums the "count" field over all invoice rows. For example, rows with counts 2 and 3 show
        // "5", and an empty invoice entry shows "0".
        int invoiceCount = invoiceEntryDOs.stream()
                .mapToInt(invoiceHead -> invoiceHead.getInt("count"))
                .sum();

        Label countLab = this.getView().getControl("lbl_invoicecount");
        if (countLab != null) {
            countLab.setText(String.valueOf(invoiceCount));
        }
        InterTripUtils.refreshOrderLabel(view, model);

        // 核销金额、报销金额、发票总金额带币种显示
        List<ThreeTuple<String,String,String>> threeTupleList = Arrays.asList(
                //分录标识， 金额字段，标签
                new ThreeTuple<>("clearloanentry", "loanclearamount", "label_writeoff_account"),
                new ThreeTuple<>("",               "encashamount",    "label_account_amount"),
                new ThreeTuple<>("invoiceentry",   "currtotalamount", "lbl_totalamount"));
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // Labels missing from the form are skipped, and nothing is written when the bill has no
        // currency. For example, write-off rows of 100 and 50 give 150, which is formatted in the
        // bill currency using the current user's number format and placed in
        // label_writeoff_account.
        threeTupleList.forEach(threeTuple ->{
            Label label = view.getControl(threeTuple.item3);
            if (Optional.ofNullable(label).isPresent()) {
                if (currency != null) {
                    BigDecimal amount = null;
                    // 分录为空  从单据头字段上加载
                    if (StringUtils.isEmpty(threeTuple.item1)) {
                        amount = bill.getBigDecimal(threeTuple.item2);
                    } else { // 分录不为空,从分录汇总
                        DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(threeTuple.item1);
                        amount = entryRows.stream()
                                .map(x-> x.getBigDecimal(threeTuple.item2))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                    }
                    String formatMoneyByUser = AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, amount);
                    label.setText(formatMoneyByUser);
                }
            }
        });


        //下推时清除空行程
        boolean pushSign = !FormOperateUtil.isCopyOperate(e) && getModel().getDataEntity().getDataEntityState().isPushChanged();
        if(pushSign) deleteNullTrip(getView());

        CoreBaseBillServiceHelper.setFromStatus(this);
        // 定位到第一页
        if (StringUtils.isEmpty(getPageCache().get("currentStep"))) {
            this.setTopStep(getView(), 0);
            this.setPageVisible(getView(), 0);
        }
    }
    /**
     * Copies each trip row's start and end dates into the mobile-only date fields. Later edits are
     * mirrored in propertyChanged under "startdate" and "enddate".
     */
    private void setDateMob(){
        DynamicObjectCollection tripentry = this.getModel().getEntryEntity("tripentry");
        for(int i=0;i<tripentry.size();i++){
            this.getModel().setValue("startdatemob",tripentry.get(i).getDate("startdate"),i);
            this.getModel().setValue("enddatemob",tripentry.get(i).getDate("enddate"),i);
        }
    }
    /**
     * Only clicks on the loan bill number are handled. The row's loanbillid opens the mobile daily
     * loan bill as a floating view in read-only mode, under the current app id and with the right
     * to view granted. A missing id becomes an empty primary key string.
     */
    public void hyperLinkClick(HyperLinkClickEvent event) {
        if ("loanbillno".equals(event.getFieldName())) {
            int rowIndex = event.getRowIndex();
            String openBillId = this.getModel().getValue("loanbillid", rowIndex) != null ? String.valueOf(this.getModel().getValue("loanbillid", rowIndex)) : "";
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setPkId(openBillId);
            parameter.setFormId("er_dailyloanbill_mob");
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setBillStatus(BillOperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            parameter.setAppId(this.getView().getFormShowParameter().getAppId());
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 修订型整数字段控制必录
     */
    private void setEntryNotNullInteger() {
        if (CollectionUtils.isNotEmpty(getModel().getEntryEntity("accountentry"))) {
            DynamicObjectCollection accountEntry = this.getModel().getEntryEntity("accountentry");
            for (DynamicObject account : accountEntry) {
                account.set("integer_accentry", 1);
            }
        }
        if (CollectionUtils.isNotEmpty(getModel().getEntryEntity("clearloanentry"))) {
            DynamicObjectCollection loanEntry = this.getModel().getEntryEntity("clearloanentry");
            for (DynamicObject loan : loanEntry) {
                loan.set("integer_loanentry", 1);
            }
        }
    }

    /**
     * Gives new rows their defaults by entry. New account rows get the account defaults. New trip
     * rows get trip defaults, defaults for any nested expense rows already present, vehicle
     * expansion and a default trip expense. New expense rows get defaults using their parent trip
     * index.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "accountentry":
            	setDefaultValue(getView(), e);
                break;
            // Unlike afterCreateNewData, nested expense defaults are applied here before
            // addDefaultTripExpenseEntry. The default expense row added last is therefore not
            // covered by this loop.
            case "tripentry":
                for (RowDataEntity r : e.getRowDataEntities()) {
                    setTripEntryDefaultValue(this.getView(), r.getRowIndex());
                    DynamicObjectCollection entrys = r.getDataEntity().getDynamicObjectCollection("entryentity");
                    for (int m=0; m<entrys.size(); m++)
                        setExpenseEntryDefaultValue(getModel(), m, r.getRowIndex()); // 分录带出信息

                    String vehicles = (String)this.getModel().getValue("vehicles", r.getRowIndex());
                    if(StringUtils.isNotEmpty(vehicles)) CoreBaseBillServiceHelper.mulTripVehicle(getModel(), vehicles, r.getRowIndex());

                    // 添加默认的行程费用
                    CoreBaseBillServiceHelper.addDefaultTripExpenseEntry(getModel(), r.getRowIndex());
                }
                break;
            case "entryentity":
                for (RowDataEntity r : e.getRowDataEntities()) {
                    setExpenseEntryDefaultValue(getModel(), r.getRowIndex(), r.getParentRowIndex()); // 分录带出信息
                }
                break;
        }
    }

    /**
     * Only delegates to the base class. Loaded data is prepared in afterBindData.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    /**
     * The current page comes from the "currentStep" cache. Moving forward runs the step check for
     * the target page; a failed check shows its message and leaves the page unchanged. Pages count
     * from 0, so moving from 0 to 1 enters the second step.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        String pageNo = getPageCache().get("currentStep");
        int currentPageNo = Integer.parseInt(pageNo);
        switch (key) {
            case "next":
                currentPageNo++;
                // Whether invoice cloud is enabled is decided by the cost company, not the bill
                // company, and the same flag feeds both the step check and the AI import trigger.
                boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(this.getModel().getValue("costcompany")));
                Tuple<Boolean, String> result = TripreimburseByStepUtil.checkStep(getView(), invoiceIsEnabled, currentPageNo);
                if (result != null && !result.item1) {
                    getView().showTipNotification(result.item2);
                    return;
                }

                // 进入第二步时，按配置触发AI发票导入
                if (currentPageNo == 1 && invoiceIsEnabled) {
                    Object[] stepAndAutoTupleResult = TripreimburseByStepUtil.getStepAndAutoTupleResult(this.getModel().getDataEntity());
                    // 普通发票不需要触发进入第二页，AI发票需触发进入第二页
                    if ((boolean) stepAndAutoTupleResult[0]) {
                        FormViewPluginProxy pluginProxy = this.getView().getService(FormViewPluginProxy.class);
                        IFormPlugin plugin = pluginProxy.getPlugin(ImportInvoiceForNewTripReimMobAiPlugin.class.getName());
                        BeforeItemClickEvent beforeEvent = new BeforeItemClickEvent(plugin, "ainewimportinvoice", "ainewimportinvoice");
                        plugin.beforeItemClick(beforeEvent);
                        if (beforeEvent.isCancel()) {
                            return;
                        }
                        ItemClickEvent event = new ItemClickEvent(plugin, "ainewimportinvoice", "ainewimportinvoice");
                        plugin.itemClick(event);
                    }
                }

                this.setPageVisible(this.getView(), currentPageNo);
                this.setTopStep(this.getView(), currentPageNo);
                break;
            case "pre":
                // Going back skips the step check and simply shows the previous page.
                currentPageNo--;
                this.setPageVisible(this.getView(), currentPageNo);
                this.setTopStep(this.getView(), currentPageNo);
                break;
            case "add_account":
            case "vectorap_add_account":
            case "vectorap_add_account1":
            case "labelap_add_account1":
            case "add_account1":
                // For a bill paid by head, once one account row exists, another cannot be added.
                // The message names the "ispaybyhead" field by its display name, and the picker is
                // not opened.
                if (Boolean.TRUE.equals(this.getModel().getValue("ispaybyhead")) && this.getModel().getEntryRowCount("accountentry") >= 1){
                    String payByHeadPropName = this.getModel().getDataEntity().getDynamicObjectType().getProperty("ispaybyhead").getDisplayName().getLocaleValue();
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s单据只允许录入一条收款信息。", "AbstractPayByHeadSubmitValidator_0", "fi-er-opplugin", new Object[0]), payByHeadPropName));
                    break;
                }
                // Opens the payee picker from the bottom, passing the applier id. The chosen payee
                // ids come back in closedCallBack as "selectedIds".
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("er_tripcardgrid_rec_mb");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setPosition(MobileFormPosition.Bottom);
                showParameter.setCloseCallBack(new CloseCallBack(this, "er_tripcardgrid_rec_mb"));
                showParameter.setCustomParam("applierId", ((DynamicObject) this.getModel().getValue("applier")).getLong("id"));
                this.getView().showForm(showParameter);
                break;
            // Sends the current account row's payment fields plus the head currency, company, cost
            // company, date, applier and currency flag to the detail form. "entryIndex" is
            // included so the callback writes the edited values back to the same row.
            case "recdetailinfo":
                MobileFormShowParameter recinfoParameter = new MobileFormShowParameter();
                recinfoParameter.setFormId("er_trip_cardgrid_recinfo");
                recinfoParameter.getOpenStyle().setShowType(ShowType.Floating);
                recinfoParameter.setCloseCallBack(new CloseCallBack(this, "er_trip_cardgrid_recinfo"));
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("accountentry");
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("accountentry", currentRowIndex);
                Map<String,Object> customParams =new HashMap<>(16);
                customParams.put("entryIndex", currentRowIndex);
                customParams.put("paymode", rowEntity.getDynamicObject("paymode"));
                customParams.put("payer",rowEntity.getDynamicObject("payer"));
                customParams.put("payername",rowEntity.getString("payername"));
                customParams.put("payeraccountname",rowEntity.getString("payeraccountname"));
                customParams.put("payeraccount",rowEntity.getString("payeraccount"));
                customParams.put("payerbank",rowEntity.getDynamicObject("payerbank"));
                customParams.put("orireceiveamount",rowEntity.getBigDecimal("orireceiveamount"));
                customParams.put("receiveamount",rowEntity.getBigDecimal("receiveamount"));
                customParams.put("accexchangerate",rowEntity.get("accexchangerate"));
                customParams.put("accountcurrency",rowEntity.getDynamicObject("accountcurrency"));
                customParams.put("currency",this.getModel().getValue("currency"));
                customParams.put("company",this.getModel().getValue("company"));
                customParams.put("costcompany",this.getModel().getValue("costcompany"));
                customParams.put("bizdate",this.getModel().getValue("bizdate"));
                customParams.put("applier",this.getModel().getValue("applier"));
                customParams.put("iscurrency",this.getModel().getValue("iscurrency"));
                recinfoParameter.setCustomParams(customParams);
                this.getView().showForm(recinfoParameter);
                break;
            // Every loan-add variant opens the loan draw picker. The selected loan bills are
            // turned into write-off rows by the draw service when the picker closes.
            case "add_loan":
            case "vectorap_add_loan":
            case "vectorap_add_loan1":
            case "labelap_add_loan1":
            case "add_loan1":
                MobileFormShowParameter parameter = new MobileFormShowParameter();
                parameter.setFormId("er_tripcardgrid_draw_loan");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setPosition(MobileFormPosition.Bottom);
                parameter.setCloseCallBack(new CloseCallBack(this, "er_tripcardgrid_draw_loan"));
                this.getView().showForm(parameter);
                break;
            // Opens the trip request draw picker. Its selections are drawn into this bill under
            // "er_tripreqbillinter_draw" in closedCallBack.
            case "flex_add_apply":
                MobileFormShowParameter applyParameter = new MobileFormShowParameter();
                applyParameter.setFormId("er_tripreqbillinter_draw");
                applyParameter.getOpenStyle().setShowType(ShowType.Modal);
                applyParameter.setPosition(MobileFormPosition.Bottom);
                applyParameter.setCloseCallBack(new CloseCallBack(this, "er_tripreqbillinter_draw"));
                this.getView().showForm(applyParameter);
                break;
            default:
                break;
        }
    }
    /**
     * Dispatches on the action id set when each popup was opened. Actions not listed are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();

        switch (actionId) {
            case "er_applier_choose_applier":
                // Only the first user in the returned array is used. A closed picker with no data
                // returns null and changes nothing.
                JSONArray jsonArray = (JSONArray) event.getReturnData();
                if (jsonArray == null) {
                    return;
                }
                JSONObject userOrg = (JSONObject) jsonArray.get(0);
                ListSelectedRowCollection collection = new ListSelectedRowCollection();
                ListSelectedRow selectedRow = new ListSelectedRow();
                collection.add(selectedRow);
                selectedRow.setPrimaryKeyValue(userOrg.getLong("id"));

                // 获取用户上带出的部门
                DynamicObject user = CommonServiceHelper.getUser(userOrg.getLong("id"));
                DynamicObjectCollection deptEntrys = user.getDynamicObjectCollection("entryentity");
                DynamicObject dpt = deptEntrys.stream()
                        .filter(m -> userOrg.getLong("dptId").equals(ErCommonUtils.getPk(m.get("dpt"))))
                        .findAny()
                        .orElse(null);
                selectedRow.setEntryPrimaryKeyValue(dpt == null ? null : dpt.getPkValue());
                // A new event carrying a list-style selection is passed to the shared applier
                // handler, so that handler receives the same shape it would get from a standard
                // list picker.
                chooseApplierCloseCallBack(getView(), this,
                        new ClosedCallBackEvent(event.getSource(), event.getActionId(), collection));
                break;
            case "er_applier_choose_multitravelers":
                JSONArray travels = (JSONArray) event.getReturnData();
                if (travels == null)
                    return;
                // The returned user ids become the bill's travellers, and an empty selection
                // clears the field.
                Long[] userIds = (travels.stream().map(m -> ((JSONObject) m).getLong("id")).collect(Collectors.toList())).toArray(new Long[0]);
                this.getModel().setValue("travelers", userIds == null || userIds.length == 0 ? null : userIds);
                break;
            case "er_tripcardgrid_rec_mb":
                Map<String, Object> returnParam =  (Map<String, Object>) event.getReturnData();
                if (returnParam != null && returnParam.containsKey("selectedIds")){
                    List<Long> selectIds = (List<Long>)returnParam.get("selectedIds");
                    if (selectIds.size() > 0){
                        // Loads only the payee fields copied below. One account row is created per
                        // loaded payee, and the new row indexes returned by batchCreateNewEntryRow
                        // say which rows to fill.
                        DynamicObject[] payeers = BusinessDataServiceHelper.load("er_payeer", "payer,payeraccount,payerbank,outpayer,banklogo,payeraccountname",
                                new QFilter[]{new QFilter("id", "in", selectIds)});
                        int[] indexs = this.getModel().batchCreateNewEntryRow("accountentry", payeers.length);

                        DynamicObjectCollection accountEntrys = this.getModel().getEntryEntity("accountentry");
                        for (int i = 0; i < payeers.length; i++) {
                            DynamicObject accountEntry = accountEntrys.get(indexs[i]);
                            // seq is set to the new row's number (index plus one). The displayed
                            // payee name comes from the payee's "outpayer" field, and the whole
                            // payee object is stored as "payer".
                            accountEntry.set("seq", indexs[i] + 1);
                            accountEntry.set("payername",payeers[i].getString("outpayer"));
                            accountEntry.set("payeraccount",payeers[i].getString("payeraccount"));
                            accountEntry.set("payerbank",payeers[i].getDynamicObject("payerbank"));
                            accountEntry.set("banklogo", payeers[i].get("banklogo"));
                            accountEntry.set("payer", payeers[i]);
                            accountEntry.set("payeraccountname",payeers[i].getString("payeraccountname"));
                        }
                        // The entry is shown explicitly and refreshed, so the new rows appear even
                        // if the account entry was hidden before.
                        this.getView().setVisible(Boolean.TRUE, new String[]{"accountentry"});
                        this.getView().updateView("accountentry");
                    }
                }
                break;
            case "er_trip_cardgrid_recinfo":
                Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
                if (returnData != null) {
                    // Every returned field is written to the row at "entryIndex", the index sent
                    // when the form opened. "iscurrency" is a head field, so it is set without a
                    // row index.
                    int entryIndex = (int) returnData.get("entryIndex");
                    this.getModel().setValue("paymode", returnData.get("paymode"), entryIndex);
                    this.getModel().setValue("payer", returnData.get("payer"), entryIndex);
                    this.getModel().setValue("payername",returnData.get("payername"), entryIndex);
                    this.getModel().setValue("payeraccountname",returnData.get("payeraccountname"), entryIndex);
                    this.getModel().setValue("payeraccount",returnData.get("payeraccount"), entryIndex);
                    this.getModel().setValue("payerbank",returnData.get("payerbank"), entryIndex);
                    this.getModel().setValue("accountcurrency",returnData.get("accountcurrency"), entryIndex);
                    this.getModel().setValue("accexchangerate",returnData.get("accexchangerate"), entryIndex);
                    this.getModel().setValue("orireceiveamount",returnData.get("orireceiveamount"), entryIndex);
                    this.getModel().setValue("receiveamount",returnData.get("receiveamount"), entryIndex);
                    this.getModel().setValue("iscurrency",returnData.get("iscurrency"));
                    this.getView().updateView("accountentry");
                }
                break;
            case "er_tripcardgrid_draw_loan":
                // Each map entry is one batch of selected loan bills, and each batch is drawn
                // separately while the results are collected. Conversion results and the first
                // failure flag are shared across batches, so one report covers them all.
                Map<String, ListSelectedRowCollection> data =  (Map<String, ListSelectedRowCollection>) event.getReturnData();
                if (data != null) {
                    //以List集合保存所有的已保存列表
                    List<DynamicObject> dataEntitysDyn = new ArrayList<>();
                    List<ConvertOperationResult> convertResults = new ArrayList<>(10);
                    Recorder<Pair<Boolean, DrawArgs>> existFail = new Recorder<>(new Pair<>(Boolean.FALSE, new DrawArgs()));
                    // 使用拉单服务,从下推单据中保存后返回的数据并以此渲染单据数据
                    IBotpDrawService impl = new BotpDrawServiceStdImpl(getModel(),getView());
                    // 分批次,完成所有的数据渲染
                    for (Map.Entry<String, ListSelectedRowCollection> bill : data
                            .entrySet()) {
                        List<DynamicObject> drawResult = impl.draw(bill,convertResults,existFail);
                        dataEntitysDyn.addAll(drawResult);
                    }
                    // The report is shown only when some batch recorded a failure. Successful rows
                    // are still painted below.
                    if (existFail.getRecord().getKey()) {
                        ErEnhancedConvertReportUtil.showEnhancedConvertReport(convertResults,existFail.getRecord().getValue(),getView());
                    }
                    // Pay amounts are recalculated with the bill's loanchecktype only after the
                    // drawn rows are painted into the bill, because the calculation needs the new
                    // write-off rows.
                    if (!dataEntitysDyn.isEmpty()) {
                        // 使用实现完成下推之后的渲染工作
                        impl.paint(dataEntitysDyn);
                        // 下推后重算金额
                        AmountChangeUtil.refreshPayAmount(getView(), this.getModel(), (String)this.getModel().getValue("loanchecktype"));
                    }
                }
                // The write-off grid is refreshed even when the picker returned nothing.
                this.getView().updateView("clearloanentry");
                break;
            case "er_tripreqbillinter_draw":
                Map<String, ListSelectedRowCollection> data2 =  (Map<String, ListSelectedRowCollection>) event.getReturnData();
                if (data2 != null) {
                    //以List集合保存所有的已保存列表
                    List<DynamicObject> dataEntitysDyn2 = new ArrayList<>();
                    List<ConvertOperationResult> convertResults = new ArrayList<>(10);
                    Recorder<Pair<Boolean, DrawArgs>> existFail = new Recorder<>(new Pair<>(Boolean.FALSE, new DrawArgs()));
                    // 使用拉单服务,从下推单据中保存后返回的数据并以此渲染单据数据
                    IBotpDrawService impl = new BotpDrawServiceStdImpl(getModel(),getView());
                    // 拉单过程参数设置
                    ActionLocalCache.get().put("ismobilepush", true);// mob端下推
                    // 分批次,完成所有的数据渲染
                    try {
                        for (Map.Entry<String, ListSelectedRowCollection> bill : data2
                                .entrySet()) {
                            List<DynamicObject> drawResult = impl.draw(bill,convertResults,existFail);
                            dataEntitysDyn2.addAll(drawResult);
                        }
                    } finally {
                        // 拉单参数恢复
                        ActionLocalCache.get().put("ismobilepush", false);// mob端下推
                    }
                    if (existFail.getRecord().getKey()) {
                        ErEnhancedConvertReportUtil.showEnhancedConvertReport(convertResults,existFail.getRecord().getValue(),getView());
                    }
                    // After painting drawn requests: empty trips are removed, a single client
                    // callback is queued to rebuild the trip sub-pages, and the mobile date fields
                    // are refilled from the new trips.
                    if (!dataEntitysDyn2.isEmpty()) {
                        // 使用实现完成下推之后的渲染工作
                        impl.paint(dataEntitysDyn2);
                        //拉单时清空空行程
                        deleteNullTrip(getView());
                        addClientCallback();
                        setDateMob();
                    }
                    // Sorting and the view refreshes run whenever the picker returned data, even
                    // if nothing was drawn. The fixed list covers the head fields a drawn request
                    // can overwrite.
                    TripReqAndReimburseUtil.sortTripentry(getView());
                    //更新分步显示数据
                    InterTripUtils.refreshOrderLabel(getView(), getModel());
                    this.getView().updateView("writeoffapply");
                    this.getView().updateView("orderentry");
                    for(String field : Arrays.asList("company","applier", "costdept", "std_costcenter",
                            "costcompany", "description","bizdate","istravelers")){
                        this.getView().updateView(field);
                    }
                }
                break;
        }
    }

    /**
     * Only the first change in the change set is examined. The value is first pushed to the trip
     * sub-pages that mirror it, and then the per-field rules below run.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        ChangeData changeData = valueSet[0];
        int parentIndex = changeData.getParentRowIndex();
        int rowIndex = changeData.getRowIndex();

        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();

        sendDataToTripFromBillHead(name, newValue, rowIndex, parentIndex);

        switch (name) {
            case "encashamount":
                // A missing check type is treated as "1". Receive amounts are refreshed from the
                // new amount, and the head's unpaid and paid totals are then re-summed from the
                // account rows; for example, unpaid row amounts of 30 and 20 give notpayamount 50.
                Object checkType = getModel().getValue("loanchecktype");
                String loanCheckType = checkType == null ? "1" : checkType.toString();
                AmountChangeUtil.refreshReceiveAmount(this.getView(), this.getModel(),(BigDecimal)newValue, loanCheckType);
                AmountChangeUtil.showPayAmountLable(this.getModel(), getControl("label_account_amount"), "encashamount");
                //汇总收款信息的未支付金额与已支付金额
                BigDecimal totalNotPayAmount = AmountUtils.getEntryAmount(getModel(),"accountentry","accnotpayamount");
                BigDecimal totalPayedAmount = AmountUtils.getEntryAmount(getModel(),"accountentry","accpayedamount");
                getModel().setValue("notpayamount",totalNotPayAmount);
                getModel().setValue("payamount", totalPayedAmount);
                break;
            case "applier":
                // Clearing the applier does nothing. A new applier removes write-off rows of loan
                // check types "0" and "1" and the write-off applications tied to the applier, then
                // resets the default travellers, the account rows and the unpaid-amount label.
                if(newValue == null)
                    break;
                deleteLoanEntryByParam(this.getView(), Arrays.asList("0","1"));
                deleteWriteOffApply(this.getModel(), ErCommonUtils.getPk(newValue));
                TripBillTravelerUtils.initGetTravelerDefaultValue(this.getModel());
                CoreBaseBillServiceHelper.changeAccountEntry(this.getModel(), ErCommonUtils.getPk(newValue));
                setUnpaidAmount(this.getView(), "lab_norepayamount");
                break;
            case "org": // 组织变更
                // Write-off rows of type "2" are removed and travellers are reset before the
                // company changes. Setting the derived company then runs the "company" case below.
                deleteLoanEntryByParam(this.getView(), Collections.singletonList("2"));
                Long newCompanyId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(newValue));
                resetTraveler(this.getModel(), newCompanyId);
                this.getModel().setValue("company", newCompanyId);
                break;
            case "company":
                checkTripTypeByCompany(this.getView());
                CommonServiceHelper.setMulWayToVisible(getModel(), getView());//设置收款条目可见性
                this.addClientCallback();
                DailyBillServiceHelper.refreshCurrency(getView(), valueSet);
                this.getView().setVisible(Boolean.TRUE, new String[]{"accountentry"});
                CoreBaseBillServiceHelper.setBillCostOrgUseMode(this.getModel()); //根据公司中费用承担体系设置
                CommonServiceHelper.getDeductibleTaxShowType(getModel(), getView());//控制进项税抵扣显示状态
                setLoanCheckType(this.getView());
                enableAlterCostOrgInfo(this.getModel()); //是否允许操作费用承担相关组织
                // The old and new company are passed so trip items whose expense item no longer
                // fits the new company can be removed.
                delTripItemByExpenseItem(this.getModel(), oldValue, (DynamicObject) newValue);
                setOrgMustInput(getView());
                break;
            case "costdept": // 报销负担部门改变
                costDeptChange(this.getView(), (DynamicObject)newValue);
                break;
            case "costcompany": // 费用承担公司改变
                // The cost company may not be cleared: the old value is written back and nothing
                // else runs.
                if(newValue == null){
                    this.getModel().setValue(name, valueSet[0].getOldValue());//不允许置空
                    break;
                }
                // Type "1" write-off rows are removed. The funding organisation, currency, cost
                // centre and cost company rules are then refreshed for the new cost company.
                this.addClientCallback();
                deleteLoanEntryByParam(this.getView(), Collections.singletonList("1"));
                setFundingOrg(this.getView(), false);
                DailyBillServiceHelper.refreshCurrency(getView(), valueSet);
                this.getView().setVisible(Boolean.TRUE, new String[]{"accountentry"});
                ErCostCenterUtil.headCostCompanyChange((DynamicObject)newValue, getView());//单据头费用承担公司变更时更新成本中心
                cotsCompanyChange(this.getView(), (DynamicObject) newValue);
                DynamicObject costcompany = (DynamicObject)newValue;
                if(costcompany!=null){
                    // The country comes from the cost company; an id of null or 0 clears
                    // bdcountry. For example, a country id of 0 sets null rather than 0.
                    Long bdId = costcompany.getLong("country.id");
                    this.getModel().setValue("bdcountry", bdId!=null && bdId!=0 ? bdId : null);
                }
                break;
            case "currency": // 刷新未还款金额
                setUnpaidAmount(this.getView(), "lab_norepayamount");
                break;
            case "std_costcenter"://成本中心
                // Only a leaf cost centre starts the cost-centre rules; clearing it or choosing a
                // non-leaf centre does nothing.
                if(newValue!=null && ErCostCenterUtil.isLeafCostCenter(newValue))
                    ErCostCenterUtil.costCenterChangeForTrip(this.getView(), newValue);
                break;
            case "payer":
                setAccountInfoByPayer(this.getView(), (DynamicObject)newValue,rowIndex);
                break;
            case "iscurrency":
                setCurrencyNoCurrency(this.getView(), (Boolean) newValue);
                setAccountCurrencyByIsCurrency(this.getView());
                break;
            case "headexpenseitem": // 费用项目改变，修改单据头摘要
                setDiscription(this.getView());
                break;
            case "entrycostdept": // 出差费用的报销负担部门改变
                // A trip-level change is first copied to that trip's detail rows as
                // travelcostdept, then its own rules run and the head costdept view is refreshed.
                updateDetailPropertyByTripEntry(this.getModel(), "travelcostdept", newValue, rowIndex);
                entryCostDeptChange(this.getModel(), (DynamicObject)newValue, rowIndex);
                this.getView().updateView("costdept");
                setEntryCostCompany(this.getView(), (DynamicObject) newValue, rowIndex);
                TempCheckExpenseItemUtils.checkExpenseItemTrip((DynamicObject)newValue, this.getModel(), this.getView(), rowIndex);
                break;
            case "entrycostcompany": // 出差费用的费用承担公司改变
                updateDetailPropertyByTripEntry(this.getModel(), "travelcostcompany", newValue, rowIndex);
                entryCostCompany(this.getModel(), (DynamicObject)newValue, rowIndex);
                ErCostCenterUtil.entryCostCompanyChange(this.getView());
                break;
            case "std_entrycostcenter"://出差费用的成本中心
                updateDetailPropertyByTripEntry(this.getModel(), "travelcostcenter", newValue, rowIndex);
                ErCostCenterUtil.costEntryCenterChangeForTripPC(this.getView(), newValue, rowIndex);
                break;
            case "tripamount":// 总行程申请金额
                AmountChangeUtil.updateTitleAmountTotal(getModel());
                break;
            // The approved trip amount always updates the title total and the pay amount. The
            // write-off amounts are recalculated as well unless the
            // "loanclearamount.nochange.bytripappamount" setting is true.
            case "tripappamount": // 审批金额 && 更新总申请金额
                AmountChangeUtil.updateTitleAmountTotal(getModel());
                if (!ErStdConfig.getBoolean("loanclearamount.nochange.bytripappamount")) {
                    AmountChangeUtil.loanClearEntryChange(this.getView(), this.getModel(), this.getLoanCheckType(getModel()));
                }
                AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(), this.getLoanCheckType(getModel()));
                break;
            case "tripexpenseitem": // 修改单据头摘要
                setDiscription(this.getView());
                break;
            case "istravelers":
                // Turning the multi-traveller flag off resets travellers to the default; turning
                // it on leaves them unchanged.
                if (newValue != null && !(Boolean) newValue)
                    TripBillTravelerUtils.initGetTravelerDefaultValue(this.getModel());
                break;
            case "payeraccount":
                ReceiveEntryPlugin.refreshPayerAcount(this.getModel(), rowIndex, newValue);
                break;
            case "accountcurrency":
                this.accontCurrencyChange(this.getView(), e);
                break;
            case "accexchangerate":
                AmountChangeUtil.accExchangeRateChange(newValue,rowIndex,this.getModel(),this.getView());
                break;
            case "loanclearoriamount":
                this.loanClearAamountChange(this.getView(), name, (BigDecimal)oldValue, (BigDecimal)newValue, rowIndex);
                break;
            case "loanclearamount":
                this.loanClearAamountChange(this.getView(), name, (BigDecimal)oldValue, (BigDecimal)newValue, rowIndex);
                break;
            case "travelcostcenter"://填报明细成本中心
                ErCostCenterUtil.travelEntryCostCenterChangeForPC(this.getView(), newValue, rowIndex,parentIndex);
                break;
            case "travelcostdept": //刷新填报明细配额控制部门
                this.setQuotaDeptId(this.getModel(), parentIndex, rowIndex);
                break;
            case "entrycurrency":
                setDetailExchangeRateByCurrency(this.getView(), name, changeData);
                break;
            case "itemreasonfortransferout": // 更新发票转出原因
                OffsetUtils.updateInvoiceOutReason(valueSet[0].getRowIndex(), parentIndex, (String) valueSet[0].getNewValue(), this.getView());
                break;
            case "itemnodeductionreason": // 更新发票不可抵扣原因
                OffsetUtils.updateInvoiceNoDeductionReason(valueSet[0].getRowIndex(), parentIndex, (String) valueSet[0].getNewValue(), this.getView());
                break;
            case "triphappendate":
            	updateDetailPropertyByTripEntry(this.getModel(), "travelhappendate", newValue, rowIndex);
            	break;
            case "travelers":
                // The traveller list is copied to the trip's detail rows, and the trip's traveller
                // count becomes the list size, or 0 for anything that is not a collection.
                this.updateDetailPropertyByTripEntry(this.getModel(), "trip2travelers", newValue, rowIndex);
                this.getModel().setValue("travelerscount",newValue instanceof DynamicObjectCollection ? ((DynamicObjectCollection) newValue).size() : 0, rowIndex);
                // If the multi-traveller flag is off, it is switched on when the travellers are
                // more than one person or a single person other than the applier. For example,
                // with applier 10, {10} leaves it off while {11} or {10,11} turns it on.
                if(newValue instanceof MulBasedataDynamicObjectCollection && !(boolean)getModel().getValue("istravelers")){
                    Set travelers = ((MulBasedataDynamicObjectCollection)newValue).stream().map(m -> m.get("fbasedataid_id")).collect(Collectors.toSet());
                    if ((travelers.size() > 1) || (travelers.size() == 1 && !travelers.toArray()[0].equals(ErCommonUtils.getPk(getModel().getValue("applier"))))){
                        this.getModel().setValue("istravelers","1");
                    }
                }
                break;
            case "trip2travelers":
                this.getModel().setValue("trip2travelerscount",newValue instanceof DynamicObjectCollection ? ((DynamicObjectCollection) newValue).size() : 0, rowIndex, parentIndex);
                break;
            case "travelexpenseitem"://填报明细费用项目
                this.setQuotaDeptId(this.getModel(), parentIndex, rowIndex);
                break;
            case "orientryamount": // 本位币报销金额
                // Every detail amount change recalculates its parent trip's totals through
                // parentIndex; base-currency amounts also run their own conversion first.
                orientryamountChange(this.getView(), changeData);
                updateTripEntryAmount(this.getModel(), parentIndex); //update parent
                break;
            case "entryamount": // 报销金额
            	updateTripEntryAmount(this.getModel(), parentIndex); //update parent
            	break;
            case "entryappamount": // 审批金额
                updateTripEntryAmount(this.getModel(), parentIndex); //update parent
                break;
            case "curprice":
                updateTripEntryAmount(this.getModel(), parentIndex); //update parent
                break;
            // Tax rate and airport construction fee share one tax recalculation called with true.
            // "taxamounttwo" uses the same call with false.
            case "taxrate":
            case "airportconstructionfee": // 机场建设费
                AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentIndex, true);
                break;
            case "orientryappamount": // 本位币审批金额
                orientryAppAmountChange(this.getView(), name, changeData);
                updateTripEntryAmount(this.getModel(), parentIndex); //update parent
                break;
            case "taxamount": // 税额
                taxamountChange(this.getView(), name, changeData);
                updateTripEntryAmount(this.getModel(), parentIndex); //update parent
                break;
            case "notaxamount": // 不含税金额
                updateTripEntryAmount(this.getModel(), parentIndex); //update parent
                break;
            case "expenseitem":
                expenseitemChange(this.getView(), changeData);
                // 更新超标信息
                InvoiceUtils.setOverCheckByExpenseItem(getModel(), newValue, rowIndex, parentIndex, true);
                break;
            case "deductibletax":
                deductibletaxChange(this.getView(), changeData);
                updateTripEntryAmount(this.getModel(), parentIndex); //update parent
                break;
            case "price": // 含税单价
                AmountChangeUtil.setCurPrice(this.getModel(), this.getView(), (BigDecimal)newValue, rowIndex, parentIndex, "entrycurrency");
                updateTripEntryAmount(this.getModel(), parentIndex); //update parent
                break;
            case "approvetax":
                AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity", "orientryappamount", rowIndex, parentIndex, "entrycurrency", ChangeField.APPROVE_TAX);
                AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.APPROVE_TAX);
                break;
            case "exchangerate":
                // An exchange rate change updates the rate on all detail rows, recalculates the
                // reimbursed amount, and then re-derives the current price from the row's own
                // price at the new rate.
                setAllDetailEntryExchangeRate(this.getView(), changeData);
                calcuReimburseAmount(this.getView(), rowIndex, parentIndex);
                AmountChangeUtil.setCurPrice(this.getModel(), this.getView(), (BigDecimal)this.getModel().getValue("price", rowIndex, parentIndex),
                        rowIndex, parentIndex, "entrycurrency");
                break;
            case "offset":
                offSetChange(this.getView(), name, changeData);
                break;
            case "iteminoutamount":
                InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentIndex);
                break;
            case "invoicecurrency" : // 修改发票币种
            	// Choosing an invoice currency locks it; clearing it does nothing.
            	if (newValue!=null) InvoiceUtils.lockCurrency(this.getView(), Collections.singleton(ErCommonUtils.getPk(newValue)));
                break;
            case "invoiceno_ext":
            	this.getModel().setValue("invoiceno_entry", newValue, rowIndex, parentIndex);
            	break;
            case "taxamounttwo":
                AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentIndex, false);
                // The second tax amount is also copied to its approved counterpart, which then
                // runs the "approvetaxtwo" price update.
                this.getModel().setValue("approvetaxtwo", newValue, rowIndex, parentIndex);
                break;
            case "approvetaxtwo":
                AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity", "orientryappamount", rowIndex, parentIndex, "entrycurrency", ChangeField.APPROVE_TAX);
                break;
            case "startdate":
            case "enddate":
                // Keeps the mobile-only date fields in step with the trip's real start and end
                // dates.
                this.getModel().setValue("startdate".equals(name) ? "startdatemob" : "enddatemob", newValue, rowIndex);
                break;
            // Each of from/to and fromadm/toadm copies into its partner on the same trip row, so
            // the pair stays equal whichever side is edited.
            case "from":
                this.getModel().setValue("fromadm", newValue, rowIndex);
                break;
            case "to":
                this.getModel().setValue("toadm", newValue, rowIndex);
                break;
            case "fromadm":
                this.getModel().setValue("from", newValue, rowIndex);
                break;
            case "toadm":
                this.getModel().setValue("to", newValue, rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Deleting write-off application rows sets "allowdeleteinvoice" to "true" in the page cache
     * and queues a trip sub-page rebuild before the linked applications are removed. Deleting
     * write-off rows runs the loan deletion check.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        switch (name) {
            case "writeoffapply":
                this.getView().getPageCache().put("allowdeleteinvoice", "true");
                this.addClientCallback();
                CommonServiceHelper.tripReimburseDelWriteOffApply(this.getModel(), this.getView(), e.getRowIndexs());
                break;
            case "clearloanentry":
                checkDeleteLoanEntry(this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * Recalculates whatever depends on the deleted rows. A deleted trip updates head costs,
     * the title total, write-off amounts and pay amounts, in that order.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        IDataModel model = this.getModel();
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "entryentity":
                // update parent
                updateTripEntryAmount(this.getModel(), this.getModel().getEntryCurrentRowIndex("tripentry"));
                break;
            case "tripentry":
                setHeadCost(this.getView(), e); // 根据行程费用计算金额，然后把金额带入费用分录
                AmountChangeUtil.updateTitleAmountTotal(getModel());
                AmountChangeUtil.loanClearEntryChange(this.getView(), model, this.getLoanCheckType(model));
                AmountChangeUtil.refreshPayAmount(this.getView(), model, this.getLoanCheckType(model));
                break;
            case "accountentry" :
                // After account rows are removed, the receive and original receive amounts are
                // reconciled against the exchange rate and bill currency.
                AmountChangeUtil.handleDiiff(this.getModel(),"accountentry","receiveamount","orireceiveamount","accexchangerate","currency");
                break;
            case "clearloanentry": // 更新支付信息
                AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(),(String) this.getModel().getValue("loanchecktype"));
                break;
            default:
                break;
        }
    }




    /**
     * Runs on copy, before afterBindData. It adjusts the copied account rows and clears their
     * limit information so nothing carries over from the source bill.
     */
    @Override
    public void afterCopyData(EventObject e) {
        // 复制后处理「收款信息」分录
        DataCopyUtils.processAccountEntryafterCopyBill(this.getModel(), this.getView());
        // 复制后将收款信息分录限额信息清空 「收款信息」
        PayeeServiceHelper.clearLimitInfo(this.getModel());
    }

    /**
     * Print preview gets its print parameters. Save and submit are cancelled when the organisation
     * check fails. The attachment count and unrepaid amounts are set for every operation,
     * including one just cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "printpreview":
                PrintUtil.setPrintOpParamter(operate);
                break;
            case "save":
            case "submit":
                CheckResult checkResult = checkOrgOnsubmit(this.getModel().getDataEntity());
                if (checkResult.isFail()) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
        AttachmentCountUtils.setAttachmentCount(operate, getModel(), getView()); //附件服务
        UnRepaymentAmountUtil.setUnrepaymentAmountAndBillPayerAmount(this.getView(), operate);
    }

    /**
     * Changes to the over-quota and unrepaid fields are marked as not business changes, so they
     * alone do not trigger an unsaved-changes prompt. Forms opened with fromAiReimburse "true"
     * skip the data-change check entirely.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();
        //这些字段的变化不计入数据变更
        for (String propKey : Arrays.asList("abovequotaemp", "abovequotadept","unrepaymentamount")) {
            IDataEntityProperty property = properties.get(propKey);
            if (property != null)
                dataEntityState.setBizChanged(property.getOrdinal(),false);
        }

        //aifield相关参数不影响弹窗关闭的判断
        Object fromAiReimburse = this.getView().getFormShowParameter().getCustomParam("fromAiReimburse");
        if ("true".equals(fromAiReimburse)) {
            e.setCheckDataChange(false);
        }
    }

    /**
     * A successful submit opens the list view. The trip sub-page rebuild is queued after every
     * submit, whether it succeeded or not.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case "submit":
                if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                    ShowMobSubViewUtil.showListAfterSubmit(this.getView(),"18XD+/5EDN8X", this);
                }
                this.addClientCallback();
                break;
        }
    }

    /**
     * 报销负担公司，根据费用承担部门过滤
     *
     */
    protected void costCompanyF7Filter() {
        BasedataEdit costCompanyF7 = this.getControl("entrycostcompany");
        if (costCompanyF7 != null) {
            costCompanyF7.addBeforeF7SelectListener(event -> {
                Object costDept = this.getModel().getValue("entrycostdept", event.getRow());
                Object company = this.getModel().getValue("company");
                if (costDept != null) {
                    BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept),
                            ErCommonUtils.getPk(company));
                    beforeCostCompanyF7SelectListener.beforeF7Select(event);
                }
            });
        }
        if (costCompanyF7 != null) {
            costCompanyF7.addBeforeF7SelectListener(event -> {
                if (event.getFormShowParameter() instanceof ListShowParameter) {
                    ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
                    formShowParameter.setMultiSelect(false);
                }
            });
        }
    }

    /**
     * Several handlers can ask for the rebuild in one request, for example a company change
     * followed by a draw. The ThreadCache marker makes only the first request on this thread
     * register the client callback.
     */
    private void addClientCallback() {
        if(!ThreadCache.exists(INIT_TRIPENTRY)) {
            this.getView().addClientCallBack(INIT_TRIPENTRY);
            ThreadCache.put(INIT_TRIPENTRY, 1);
        }
    }

    /**
     * 回调函数
     * @param e
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if (INIT_TRIPENTRY.equals(e.getName())) {
            // 首先关闭页面
            String json = this.getPageCache().get("div2Index");
            if (!StringUtils.isEmpty(json)) {
                List<String> div2Index = (List<String>) JSONObject.parseObject(json, List.class);
                for (int i=0; i<div2Index.size(); i++) {
                    String divID2 = div2Index.get(i);
                    IFormView targetView = getView().getView(getPageCache().get(divID2));
                    if (targetView != null) {
                        try {
                            logger.info("关闭子页面： {}", targetView.getPageId());
                            targetView.close();
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    }
                }

                for (int i=0; i<div2Index.size(); i++) {
                    String divID2 = div2Index.get(i);
                    IFormView targetView = getView().getView(getPageCache().get(divID2));
                    if (targetView != null) {
                        try {
                            getView().sendFormAction(targetView);
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    }
                }
            }
            // 初始化行程分录
            initTripEntry();
        }
    }

    /**
     * Sends the current trip count to the custom control. The timestamp makes each payload
     * different, so two calls with the same count still send new data to the control.
     */
    private void initTripEntry() {
        CustomControl customControl = this.getControl("customcontrolap");
        Map<String,Object> data = Maps.newHashMapWithExpectedSize(4);
        int tripentrySize = this.getView().getModel().getEntryEntity("tripentry").size();
        data.put("tripEntryCount", tripentrySize);
        data.put("random", System.currentTimeMillis());
        logger.info("初始化行程：{}", tripentrySize);
        customControl.setData(data);
    }

    /**
     * Pushes an edited value to the trip sub-pages that show it. Head fields go to every sub-page,
     * trip fields go to the sub-page at the trip's row index, and "caldaycount" goes to the
     * matching detail row inside the sub-page of its parent trip. Without a "div2Index" list
     * nothing is sent.
     */
    private void sendDataToTripFromBillHead(String property, Object val, int rowIndex, int parentIndex) {
        // 单据头字段，同步到所有行程子页面
        List<String> headFields = Arrays.asList("applier", "iscurrency", "currency",
                "company", "costdept", "projecttype", "costcompany", "istravelers","bdcountry","triptype");
        // 行程分录字段，同步到对应的行程子页面
        List<String> tripFields = Arrays.asList("entrycostdept", "entrycostcompany", "std_entrycostcenter",
                "projecttype");
        // 填报明细字段，同步到对应行程子页面的明细行
        List<String> detailFields = Collections.singletonList("caldaycount");

        if (!headFields.contains(property) && !tripFields.contains(property) && !detailFields.contains(property))
            return;
        String json = this.getPageCache().get("div2Index");
        if (StringUtils.isEmpty(json))
            return;

        // Cost department is not pushed when the company's expense-assume display mode is 2 or 3,
        // and cost company is not pushed when it is 2.
        if ("costdept".equals(property)) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(getModel().getValue("company")));
            if (showType == 3 || showType == 2)
                return;
        } else if ("costcompany".equals(property)) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(getModel().getValue("company")));
            if (showType == 2)
                return;
        }

        List<String> div2Index = (List<String>) JSONObject.parseObject(json, List.class);
        // "projecttype" is in both the head and trip lists. The head check comes first, so it is
        // always sent to every sub-page and never treated as a trip field.
        if (headFields.contains(property)) {
            for (int i=0; i<div2Index.size(); i++) {
                String divID2 = div2Index.get(i);
                IFormView targetView = getView().getView(getPageCache().get(divID2));
                if (targetView != null) {
                    IDataModel tripModel = targetView.getModel();
                    // Sub-pages hold a single trip, so the view is refreshed at row 0, and
                    // sendFormAction sends the change to that sub-page.
                    tripModel.setValue(property, val);
                    targetView.updateView(property, 0);
                    getView().sendFormAction(targetView);
                }
            }
        } else {
            if (tripFields.contains(property)) {
                // 修改行程分录字段时候，更新对应的行程子页面
                if (rowIndex < 0 || rowIndex >= div2Index.size())
                    return;
                String divID2 = div2Index.get(rowIndex);
                IFormView targetView = getView().getView(getPageCache().get(divID2));
                if (targetView == null)
                    return;

                IDataModel tripModel = targetView.getModel();
                tripModel.setValue(property, val);
                // The value is set before this check, but the view is refreshed and the action
                // sent only when the sub-page actually has a trip row.
                DynamicObjectCollection trips = tripModel.getDataEntity(true).getDynamicObjectCollection("tripentry");
                if (trips == null || trips.size() == 0)
                    return;
                targetView.updateView(property , 0);
                getView().sendFormAction(targetView);
            } else {
                // 修改填报明细字段
                if (parentIndex < 0 || parentIndex >= div2Index.size())
                    return;
                String divID2 = div2Index.get(parentIndex);
                IFormView targetView = getView().getView(getPageCache().get(divID2));
                if (targetView == null)
                    return;

                IDataModel tripModel = targetView.getModel();
                DynamicObjectCollection trips = tripModel.getDataEntity(true).getDynamicObjectCollection("tripentry");
                if (trips == null || trips.size() == 0)
                    return;
                if (trips.get(0).getDynamicObjectCollection("entryentity").size() <= rowIndex)
                    return;
                tripModel.setValue(property, val, rowIndex, 0);
                getView().sendFormAction(targetView);
            }
        }
    }

}
