/*
 * Drives the editing form of a trip reimbursement bill, where trip rows (tripentry) each hold
 * expense detail rows (entryentity), next to loan-clearing and write-off-apply entries. Form
 * events arrive in platform order: initialize and registerListener attach grid and F7 lookup
 * listeners, and afterCreateNewData and afterAddRow fill defaults. afterBindData then reconciles
 * loan-clearing totals and sets the layout, and propertyChanged routes each field edit to amount,
 * tax, date and text recalculations, mostly held in helper utilities and the implemented service
 * interfaces. Amount edits share one per-thread flag, so only one "intertripsum" client callback
 * is queued per request, and the client's reply triggers the summary refresh. An optional
 * five-step entry mode keeps the current step in the page cache and shows or hides containers and
 * toolbar buttons per step.
 */
package kd.fi.er.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.bizinterface.common.costorgusemode.ITripCostOrgService;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillService;
import kd.fi.er.business.businessutil.GrayReleaseUtil;
import kd.fi.er.business.businessutil.TripReimburseUtil;
import kd.fi.er.business.businessutil.TripreimburseByStepUtil;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeProjectF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.TripBeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForNewTripReimPCAiPlugin;
import kd.fi.er.formplugin.util.FormOperateUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 新 差旅费报销单
 */
public final class NewTripReimburseBillUniqueFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener,
		RowClickEventListener, INewTripReimburseBillService, ITripCostOrgService, EntryGridBindDataListener {
    /**
     * Shared by all instances and written only in propertyChanged, when a detail amount arrives
     * with a negative parent trip index.
     */
    private static Log logger = LogFactory.getLog(NewTripReimburseBillUniqueFormPlugin.class);
    /**
     * Registering this plugin as data-bind listener on the expense detail grid makes
     * entryGridBindData run whenever that grid binds; the null check lets layouts without that
     * grid open normally.
     */
    @Override
    public void initialize() {

        super.initialize();
        // 费用明细网格数据绑定监听
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if(entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * Listeners attached here stay for the form session. The lookup filters read the model each
     * time their lookup opens, so later edits to the fields they read reach them.
     */
    @Override
    public void registerListener(EventObject e) {
		//工具栏
		addItemClickListeners("tbmain");
        // labelap12 is handled in click, where it inserts a trip row below the current one.
        addClickListeners("labelap12");
        //行点击事件
        AbstractGrid abstractGrid = this.getControl("tripentry");
        // Row clicks on trips go to entryRowClick, which narrows the date range of the clicked
        // row; this grid is used without a null check, so the layout must contain tripentry.
        abstractGrid.addRowClickListener(this);

		AbstractGrid clearLoanEntry = this.getControl("clearloanentry");
		// 核销申请
		AbstractGrid writeOffApplyEntry = this.getControl("writeoffapply");
		if (clearLoanEntry != null) {
			// Hyperlink clicks on either grid reach hyperLinkClick and from there linkClick.
			clearLoanEntry.addHyperClickListener(this);
		}
		if (writeOffApplyEntry != null) {
			writeOffApplyEntry.addHyperClickListener(this);
		}

		// 出差人 过滤
		getF7FilterInfo(this.getView(), "travelers");
		// 明细出差人 过滤
		getF7FilterInfo(this.getView(), "trip2travelers");
		//添加费用项目过滤
        BasedataEdit tripExpenseItemF7 = this.getControl("tripexpenseitem");
        if (tripExpenseItemF7 != null) {
            tripExpenseItemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(getView(), this.getModel().getDataEntityType().getName(), "entrycostdept"));
            // This second listener runs on every open of the lookup, so it sees the company and
            // travelers current at that moment, not at registration.
            tripExpenseItemF7.addBeforeF7SelectListener(m -> {
                ListShowParameter listShowParameter = (ListShowParameter) m.getFormShowParameter();
                // 获取当前单据公司的 额度适用单据
                String empCltBill = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(getModel().getValue("company")), "empquotaapplicablebill");
                // The parameter is a comma-separated list; for example "1,4" splits into ["1",
                // "4"], which contains "4", so with two travelers the items flagged
                // isreimburseamountctl = 1 drop out of the list.
                List list = Arrays.asList(empCltBill.split(","));
                // 适用单据包含 "4" 且有多个出差人时，排除可报销金额受控的费用项目
                DynamicObjectCollection travelers = (DynamicObjectCollection) this.getModel().getValue("travelers");
                // travelers is read without a row index; a null value or a single traveler leaves
                // the list unfiltered.
                if (list.contains("4") && travelers != null && travelers.size() > 1) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "!=","1"));
                }
            });
        }

		// 承担部门过滤
		BasedataEdit costDeptF7 = this.getControl("costdept");
		if(costDeptF7 != null) {
			BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getModel());
			costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
		}
		// 添加费用承担公司过滤
		BasedataEdit costCompanyF7 = this.getControl("costcompany");
		// The header cost-company filter reads company and costdept when the lookup opens and
		// applies when both hold values then.
		if(costCompanyF7 != null) {
			costCompanyF7.addBeforeF7SelectListener(event -> {
				Object costDept = this.getModel().getValue("costdept");
				DynamicObject company = (DynamicObject)this.getModel().getValue("company");
				if(company != null && costDept != null) {
					BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
					beforeCostCompanyF7SelectListener.beforeF7Select(event);
				}
			});
		}
		// 头上费用项目过滤
		String number = this.getView().getEntityId();
		BasedataEdit expenseitemF7 = this.getControl("headexpenseitem");
		if(expenseitemF7 != null) {
			// The header expense-item lookup is filtered using costdept and the form's entity id.
			expenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number, "costdept"));
		}

        BasedataEdit projectF7 = this.getControl("headproject");
        // Applier and company are read when the lookup opens; if either is empty then, the
        // header project lookup gets no filter.
        if (projectF7 != null) {
            projectF7.addBeforeF7SelectListener(event -> {
                DynamicObject applier = (DynamicObject)this.getModel().getValue("applier");
                DynamicObject company = (DynamicObject)this.getModel().getValue("company");
                if (applier != null && company != null) {
                    new BeforeProjectF7SelectListener((Long) applier.getPkValue(), (Long) company.getPkValue()).beforeF7Select(event);
                }
            });
        }

        // 明细费用承担部门 过滤
        costDeptF7Filter();
        // 明细费用承担公司 过滤
        costCompanyF7Filter();
        // 明细成本中心 过滤
        costCenterF7Filter();
        // 明细项目 过滤
        BasedataEdit projectEdit = this.getView().getControl("std_project");
        if (null != projectEdit) {
            // Like the header project filter, this detail filter reads applier and company again
            // each time the lookup opens.
            projectEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                // 申请人
                Long userId = ErCommonUtils.getPk(this.getModel().getValue("applier"));
                // 公司
                Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
                BeforeProjectF7SelectListener.beforeProjectF7Select(beforeF7SelectEvent, companyId, userId);
            });
        }

        // 费用项目范围
        this.setExpenseItemRange(getView());

		// 设置出差类型档案对应的字段过滤
		setTripTypeRange(getView());

        // 出发地、目的地 F7 过滤
        TripReimburseUtil.registerFromAndToadmBeforeF7(getView());


        BasedataEdit tripentryarea = this.getControl("tripentryarea");
        if (tripentryarea != null) {
            tripentryarea.addBeforeF7SelectListener(x -> {
                // The area lookup's list is pointed at er_international_triparea as its bill form
                // id.
                ListShowParameter listShowParameter = (ListShowParameter) x.getFormShowParameter();
                listShowParameter.setBillFormId("er_international_triparea");
            });
        }


    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Reconciles loan-clearing totals for bills in status A or D, refreshes derived texts, resets
     * the dirty flag, sets panel and button visibility, and starts step mode for new bills.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 多付款方式可见性
        CommonServiceHelper.setMulWayToVisible(getModel(),getView());
        // Runs before the reconciliation below, which reads loanchecktype.
        setLoanCheckType(getView());
        String billStatus = (String)this.getModel().getValue("billStatus");
        // 单据状态为 A 或 D 时，重新核对核销金额
        if(ErBillStatusEnum.A.toString().equals(billStatus) || ErBillStatusEnum.D.toString().equals(billStatus)) {
            IDataModel dataModel = this.getModel();
            BigDecimal totalClearLoanAmount = AmountUtils.getEntryAmount(dataModel, "clearloanentry", "loanclearamount");
			// The condition groups as (both present and different) or either missing. For example,
			// a row total of 800 against a header of 1000 triggers recalculation, as does a header
			// with no value, while 1000 and 1000.00 compare equal through compareTo and skip it.
			BigDecimal totalLoanAmountOld = (BigDecimal)dataModel.getValue("checkloanamount");
			// 明细核销合计与表头不一致或任一为空时重新计算
			if(totalClearLoanAmount != null && totalLoanAmountOld != null
                    && totalClearLoanAmount.compareTo(totalLoanAmountOld) != 0 || totalClearLoanAmount == null
                    || totalLoanAmountOld == null) {
                String loanType = (String) this.getModel().getValue("loanchecktype");
                // The clearing rows are refilled for the current loan check type, and the header
                // checkloanamount is then overwritten with the new row total so both sides agree.
                AmountChangeUtil.loanClearEntryChange(this.getView(), this.getModel(), loanType);
                totalClearLoanAmount = AmountUtils.getEntryAmount(dataModel, "clearloanentry", "loanclearamount");
                dataModel.setValue("checkloanamount", totalClearLoanAmount);
            }
            // 费用字段默认值填充
            handleExpenseFieldDefaultValue(this.getModel());
        }
        // 浮动文本赋值
        setFlexAbstract(this.getView());
        // 设置金额合计标题的 合计金额
        setSummaryAmountTitle(this.getView());
        // Clears the dirty flag so values recalculated and filled during binding are not treated
        // as user edits; changes made after this line, such as trip deletion below, are not
        // covered by it.
        this.getModel().setDataChanged(Boolean.FALSE);
        // 设置行程日期最大时间
        setTripDateRangeMax(this.getView());
		// Outside statuses A and D, the write-off-apply panel is collapsed when it has no rows and
		// expanded otherwise.
		if(!Arrays.asList(ErBillStatusEnum.A.toString(), ErBillStatusEnum.D.toString()).contains(billStatus)) {
			Container advconapoffapply = this.getView().getControl("advconapoffapply");
			if (advconapoffapply != null) {
				int entryRowCount = this.getModel().getEntryRowCount("writeoffapply");
				if (entryRowCount <= 0) {
					advconapoffapply.setCollapse(true);
				} else {
					advconapoffapply.setCollapse(false);
				}
			}
		}
        // 引入发票按钮可见性
        Object[] stepAndAutoTupleResult = TripreimburseByStepUtil.getStepAndAutoTupleResult(this.getModel().getDataEntity());
        // Element 0 of the step/auto result, cast to Boolean, decides whether the invoice import
        // button shows.
        this.getView().setVisible((Boolean)stepAndAutoTupleResult[0], "ainewimportinvoice");

        // 分步录入导航栏
        CustomControl control = this.getControl("ertripinternavigationbar");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        boolean stepformfilling = ErStdConfig.getBoolean("stepformfilling");
        // Step mode starts only for new bills, only when the navigation control exists and
        // stepformfilling is configured; otherwise pre and next are hidden.
        if(control != null && stepformfilling && OperationStatus.ADDNEW == showParameter.getStatus()) {
            // 上一步下一步
            if(StringUtils.isEmpty(this.getPageCache().get("currentStep"))) {
                // A currentStep already in the page cache is kept, so binding again does not send
                // the user back to step 1.
                this.openStep(1);
            }
        } else {
            // 隐藏上一步下一步按钮
            this.getView().setVisible(false, "pre", "next");
        }
        // 下推生成的单据，删除空行程
        if(!FormOperateUtil.isCopyOperate(e) && this.getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            // Applies only to bills created by push, not to copies, and removes the trips that
            // deleteNullTrip treats as empty.
            deleteNullTrip(this.getView());
        }
    }
    /**
     * The header first takes the current user's defaults (applier, org, company, cost dept and
     * company, currency) and the travel quota dept that follows the org.
     * The bizitem number comes from the show parameter's custom param. Each trip row already
     * present in the new bill gets trip defaults, vehicles, a default expense row and detail
     * defaults, in that order.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置申请人信息
        setUserInfo(this.getView(), CommonServiceHelper.getCurrentUserID());
        // 设置差旅额度控制部门
        setTravelQuotactlDept(getModel());
        // 带出业务事项编码
        String bizitemNum = (String)this.getView().getFormShowParameter().getCustomParam("bizitem");
        // 赋值业务事项
        this.getModel().setValue("bizitem", FeeStandardHelper.queryBizItem(bizitemNum));
        // 可能预置含有值的行程
        DynamicObjectCollection trips = this.getModel().getEntryEntity("tripentry");
        for (int i = 0; i < trips.size(); i++) {
            // 行程默认值
            setTripEntryDefaultValue(this.getView(), i);
            // 添加默认的交通工具信息
            String vehicles = (String)this.getModel().getValue("vehicles", i);
            // vehicles is read from trip row i, as afterAddRow reads it from the added row.
            if (StringUtils.isNotEmpty(vehicles)) {
                CoreBaseBillServiceHelper.mulTripVehicle(getModel(), vehicles, i);
            }
            // 费用明细
            CoreBaseBillServiceHelper.addDefaultTripExpenseEntry(this.getModel(), i);
            // 费用明细
            DynamicObjectCollection entrys = trips.get(i).getDynamicObjectCollection("entryentity");
            // The detail collection is read after addDefaultTripExpenseEntry, so rows it adds also
            // receive defaults.
            for (int j = 0; j < entrys.size(); j++) {
                // 明细默认值
                setExpenseEntryDefaultValue(this.getModel(), j, i);
            }
        }
        // The bizitem number InternationalTravel turns iscurrency on; any other number leaves it
        // as created.
        if ("InternationalTravel".equals(bizitemNum)) {
            this.getModel().setValue("iscurrency", Boolean.valueOf(true));
        }
		// 国别默认取费用承担公司所在国家
		DynamicObject costcompany = (DynamicObject)this.getModel().getValue("costcompany");
		// bdcountry takes the country id of the cost company; with no cost company it stays unset.
		if(costcompany != null) {
			this.getModel().setValue("bdcountry", costcompany.getLong("country.id"));
		}
        // 是否启用分步录入
        int result = TripreimburseByStepUtil.getStepAndAutoIntResult(this.getView());
        // enablestep stores the integer result of the step/auto check for this view.
        this.getModel().setValue("enablestep",result);
    }

    /**
     * Rows added later need the same defaults as rows created with the bill; names other than
     * tripentry and entryentity fall through the switch untouched.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        switch (entryName) {
            case "tripentry":
                // 设置浮动区域文字
                setFlexAbstract(this.getView());
                // For each new trip, trip defaults come first, then detail defaults for rows it
                // already carries, then vehicles read from that row, then a default expense row;
                // unlike afterCreateNewData, detail defaults run before the default expense row is
                // added.
                for (RowDataEntity r : e.getRowDataEntities()) {
                    // 行程默认值
                    setTripEntryDefaultValue(this.getView(), r.getRowIndex());
                    // 费用明细
                    DynamicObjectCollection entrys = r.getDataEntity().getDynamicObjectCollection("entryentity");
                    for (int m = 0; m < entrys.size(); m++) {
                        setExpenseEntryDefaultValue(this.getModel(), m, r.getRowIndex());
                    }
                    // 添加默认的交通工具信息
                    String vehicles = (String)this.getModel().getValue("vehicles", r.getRowIndex());
                    if (StringUtils.isNotEmpty(vehicles)) {
                        CoreBaseBillServiceHelper.mulTripVehicle(getModel(), vehicles, r.getRowIndex());
                    }
                    // 添加默认费用明细
                    CoreBaseBillServiceHelper.addDefaultTripExpenseEntry(this.getModel(), r.getRowIndex());
                }
                // 预算控制显示
                BudgetCommonUtil.setBudgetShow(getView(), getPageCache());
                break;
            // 明细信息 新增行
            case "entryentity":
                // 明细默认值
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                for(RowDataEntity rowDataEntity : rowDataEntities) {
                    // Detail rows are addressed by their own index plus the parent trip index; for
                    // example, row 0 under trip 2 is passed as (0, 2). copyTripAfter then runs
                    // once for the whole batch.
                    setExpenseEntryDefaultValue(this.getModel(), rowDataEntity.getRowIndex(), rowDataEntity.getParentRowIndex());
                }
                // 复制行程后处理
                copyTripAfter(getView(), e);
                break;
        }
    }

    /**
     * 分录行删除后
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            // After a trip is removed, the flex text, header cost, title total and budget display
            // are refreshed and a summary callback is queued.
            case "tripentry":
                // 设置浮动区域文字
                setFlexAbstract(this.getView());
                setHeadCost(this.getView(), e);
                // 设置合计金额
                AmountChangeUtil.updateTitleAmountTotal(this.getModel());
                // 预算控制
                BudgetCommonUtil.setBudgetShow(getView(), getPageCache());
                clientCallBack();
                break;
            // The parent trip is taken as the currently selected trip row, so that trip is the one
            // whose amount is totalled again.
            case "entryentity":
                // 更新当前行程的金额
                updateTripEntryAmount(getModel(), getModel().getEntryCurrentRowIndex("tripentry"));
                clientCallBack();
                break;
            default:
                break;
        }
    }

    /**
     * Only the first entry of the change set is read, so for a batch change the index and values
     * are those of its first row. For trip fields rowIndex is the trip row; for detail fields
     * rowIndex is the detail row and parentIndex its trip.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        // 父分录行号
        int parentIndex = e.getChangeSet()[0].getParentRowIndex();
        // 变化的字段所在行的行号
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (name) {
            // 出差记录-出发日期
            case "startdate":
                setFlexAbstract(this.getView(), rowIndex);
                break;
            // 出差记录-返回日期
            case "enddate":
                setFlexAbstract(this.getView(), rowIndex);
                break;
            // 出发地
            case "from":
                setFlexAbstract(this.getView(), rowIndex);
                // 同步出发地
                this.getModel().setValue("fromadm", newValue, rowIndex);
                break;
            case "to":
                setFlexAbstract(this.getView(), rowIndex);
                // 同步目的地
                this.getModel().setValue("toadm", newValue, rowIndex);
                break;
            case "fromadm":
                this.getModel().setValue("from", newValue, rowIndex);
                break;
            case "toadm":
                this.getModel().setValue("to", newValue, rowIndex);
                break;
            // 行程费用承担公司 变化 - 更改明细的费用承担公司
            case "entrycostcompany":
                // Trip-level cost company, cost dept, happen date, expense item and cost center
                // are copied down by updateDetailPropertyByTripEntry to the matching travel* field
                // of the trip's detail rows.
                updateDetailPropertyByTripEntry(this.getModel(),"travelcostcompany", newValue, rowIndex);
                break;
            // 行程费用承担部门 变化 - 更改明细的费用承担部门
            case "entrycostdept":
                updateDetailPropertyByTripEntry(this.getModel(),"travelcostdept",newValue, rowIndex);
                break;
            case "triphappendate":
                updateDetailPropertyByTripEntry(this.getModel(), "travelhappendate", newValue, rowIndex);
                break;
            case "tripexpenseitem":
                updateDetailPropertyByTripEntry(this.getModel(), "travelexpenseitem", newValue, rowIndex);
                break;
            // 行程成本中心 变化 - 更改明细的成本中心
            case "std_entrycostcenter":
                updateDetailPropertyByTripEntry(this.getModel(), "travelcostcenter", newValue, rowIndex);
                break;
            // 出差人变化
            case "travelers":
                setFlexAbstract(this.getView(), rowIndex);
                // Travelers are copied to trip2travelers of the details, and travelerscount gets
                // the collection size, or 0 when the new value is not a collection.
                updateDetailPropertyByTripEntry(this.getModel(), "trip2travelers", newValue, rowIndex);
                // 出差人数量
                getModel().setValue("travelerscount",
                        newValue instanceof DynamicObjectCollection ? ((DynamicObjectCollection)newValue).size() : 0, rowIndex);
                // 出差人不只申请人本人时，勾选表头的共享出差
                if(newValue instanceof MulBasedataDynamicObjectCollection && !(Boolean)getModel().getValue("istravelers")) {
                    // Traveler ids come from fbasedataid_id, and the flag is only ever set here,
                    // never cleared, and only when it is not already on. For example, an empty set
                    // or {applier} alone leaves it; {another user} or {applier, colleague} sets
                    // istravelers to "1".
                    Set travelers = ((MulBasedataDynamicObjectCollection) newValue).stream().map(m -> m.get("fbasedataid_id")).collect(Collectors.toSet());
                    // Breaks when there are no travelers or when the only traveler equals the
                    // applier's primary key; any other set falls through to set the flag.
                    if(travelers.size() <= 1 && (travelers.size() != 1 || travelers.toArray()[0].equals(ErCommonUtils.getPk(getModel().getValue("applier"))))) {
                        break;
                    }
                    getModel().setValue("istravelers", "1");
                }
                break;
            // 明细出差人变化
            case "trip2travelers":
                // 明细出差人数量
                getModel().setValue("trip2travelerscount",
                        newValue instanceof DynamicObjectCollection ? ((DynamicObjectCollection)newValue).size() : 0, rowIndex, parentIndex);
                break;
            case "travelexpenseitem":
            case "travelcostdept":
                // Changing a detail's expense item or cost dept recomputes that detail's quota
                // dept id from both indexes.
                setQuotaDeptId(this.getModel(), parentIndex, rowIndex);
                break;
            case "tripamount":
                // 浮动区域文字赋值
                setFlexAbstract(this.getView(), rowIndex);
                // 设置合计金额
                AmountChangeUtil.updateTitleAmountTotal(this.getModel());
                break;
            // 申请金额
            case "tripappamount":
                // 设置合计金额
                AmountChangeUtil.updateTitleAmountTotal(this.getModel());
                // 未配置为不变时，重新填充明细的本次核销金额
                boolean nochange = ErStdConfig.getBoolean("loanclearamount.nochange.bytripappamount");
                // With loanclearamount.nochange.bytripappamount true the clearing rows keep their
                // amounts; either way the pay amount is refreshed afterwards, so it reflects any
                // refilled clearing.
                if(!nochange) {
                    AmountChangeUtil.loanClearEntryChange(this.getView(), this.getModel(), getLoanCheckType(getModel()));
                }
                // 刷新付款金额
                AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(), getLoanCheckType(getModel()));
                break;
            // 核销原币金额变化
            case "loanclearoriamount":
                // Original-currency and local clearing amounts share one handler that receives old
                // and new values cast to BigDecimal.
                loanClearAamountChange(this.getView(), name, (BigDecimal) oldValue, (BigDecimal) newValue, rowIndex);
                break;
            // 核销金额变化
            case "loanclearamount":
                loanClearAamountChange(this.getView(), name, (BigDecimal) oldValue, (BigDecimal) newValue, rowIndex);
                break;
            // 原币报销金额
            case "orientryamount":
                orientryamountChange(this.getView(), changeData);
                // 更新行程的报销金额
                updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            // 报销金额 本币
            case "entryamount":
                // 父行号无效时记录日志
                if(parentIndex < 0) {
                    // A negative parent index is logged with both indexes and is still passed to
                    // updateTripEntryAmount.
                    logger.info("获取当前索引值： rowIndex:{}, parentIndex:{}", rowIndex, parentIndex);
                }
                // 更新行程的报销金额
                updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            // Each of these detail amounts makes the parent trip total its details again.
            case "entryappamount":
                updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            case "curprice":
                updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            // 税率 变化
            case "taxrate":
            // Tax rate and airport construction fee recompute the detail's tax with the flag true,
            // while taxamounttwo calls the same method with false.
            case "airportconstructionfee":
                AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex,parentIndex, true);
                break;
            // 原币审批金额变化
            case "orientryappamount":
                orientryAppAmountChange(this.getView(), name, changeData);
                // 更新行程的报销金额
                updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            // 税额
            case "taxamount":
                taxamountChange(this.getView(), name, changeData);
                // 更新行程的报销金额
                updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            case "notaxamount":
                updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            // 费用项目
            case "expenseitem":
                expenseitemChange(this.getView(), changeData);
                // 发票超标 判断
                InvoiceUtils.setOverCheckByExpenseItem(getModel(), newValue, rowIndex, parentIndex, true);
                break;
            // 可抵扣税额
            case "deductibletax":
                deductibletaxChange(this.getView(), changeData);
                // 更新行程的报销金额
                updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            // 单价变化，按明细币别计算本币单价
            case "price":
                // The local unit price is derived from the new price using the detail's
                // entrycurrency.
                AmountChangeUtil.setCurPrice(this.getModel(), this.getView(), (BigDecimal)newValue, rowIndex, parentIndex, "entrycurrency");
                // 更新行程的报销金额
                updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            // 审批税额
            case "approvetax":
                // An approve tax change first recomputes the original approved amount, then the
                // in/out amount of the same detail row, both tagged ChangeField.APPROVE_TAX.
                AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity",
                        "orientryappamount", rowIndex, parentIndex, "entrycurrency", ChangeField.APPROVE_TAX);
                AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex, parentIndex, ChangeField.APPROVE_TAX);
                break;
            // 明细汇率变化
            case "exchangerate":
                // 明细汇率设置相等
                setAllDetailEntryExchangeRate(this.getView(), changeData);
                // 计算报销金额
                calcuReimburseAmount(this.getView(), rowIndex, parentIndex);
                // 更新本币单价
                AmountChangeUtil.setCurPrice(this.getModel(), this.getView(), (BigDecimal)this.getModel().getValue("price", rowIndex, parentIndex), rowIndex, parentIndex, "entrycurrency");
                break;
            // 冲借款
            case "offset":
                // Offset changes go to offSetChange with the field name and the full change data.
                offSetChange(this.getView(), name, changeData);
                break;
            case "iteminoutamount":
                // 刷新发票冲销及差额金额
                InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentIndex);
                break;
            // 发票币别
            case "invoicecurrency":
                // A cleared invoice currency leaves the lock as it is; a set one locks currency to
                // that single id.
                if(newValue != null) {
                    InvoiceUtils.lockCurrency(this.getView(), Collections.singleton(ErCommonUtils.getPk(newValue)));
                }
                break;
            // 行程发票号码
            case "invoiceno_ext":
                // invoiceno_ext is copied into invoiceno_entry of the same detail row.
                this.getModel().setValue("invoiceno_entry", newValue, rowIndex, parentIndex);
                break;
            case "taxamounttwo":
                AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex,parentIndex, false);
                // 税额变化，审批税额同步变化
                this.getModel().setValue("approvetaxtwo", newValue, rowIndex, parentIndex);
                break;
            case "approvetaxtwo":
                // 原币审批金额变化
                AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "entryentity",
                        "orientryappamount", rowIndex, parentIndex, "entrycurrency", ChangeField.APPROVE_TAX);
                break;
            // Any change of org recomputes the travel quota control dept.
            case "org":
                // 设置差旅额度控制部门
                setTravelQuotactlDept(getModel());
                break;
            case "costcompany":
                // 国别取费用承担公司所在国家，为空或 0 时清空
                DynamicObject costcompany = (DynamicObject)newValue;
                // Only a non-null cost company updates bdcountry; a country id of null or 0 clears
                // it, while clearing the cost company leaves bdcountry as it was.
                if(costcompany != null) {
                    Long bdId = costcompany.getLong("country.id");
                    getModel().setValue("bdcountry", bdId == null || bdId == 0L ? null : bdId);
                }
                break;
        }
        // Runs for every property; only the amount-related names in clientCallBack(String)
        // actually queue a callback.
        clientCallBack(name);
    }

    /**
     * 分录行点击事件
     *
     * @param evt
     */
    public void entryRowClick(RowClickEvent evt) {
        // Only the trip grid reacts; the clicked row index sets that row's minimum trip date.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String key = entryGrid.getEntryKey();
        switch (key) {
            // 设置行程日期的最小日期
            case "tripentry":
                setTripDateRangeMin(this.getView(), evt.getRow());
                break;
            default:
                break;
        }
    }

    /**
     * 操作执行前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 复制行程前处理
        copyTripBefore(getView(), args);
        // copyTripBefore has already run for every operation before the key is examined.
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case "selectreqinterbill":
                // 操作参数中增加单据公司
                Long currentBillCompanyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
                // A company id of null or 0 is not passed; otherwise it goes into the operate
                // option as a string under selectreqinterbillcompanyId.
                if(currentBillCompanyId != null && currentBillCompanyId != 0) {
                    operate.getOption().setVariableValue("selectreqinterbillcompanyId", String.valueOf(currentBillCompanyId));
                }
                break;
            // submit gets no extra handling before it runs.
            case "submit":
                break;
            default:
                break;
        }
    }

    /**
     * 超链接点击事件
     *
     * @param hyperLinkClickEvent
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Hyperlink clicks from clearloanentry and writeoffapply all go through linkClick.
        linkClick(this.getView(), hyperLinkClickEvent);
    }

    /**
     * 操作执行后
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case "submit":
            // Every operation, submit included, ends in this branch and refreshes the flex text.
            default:
                // 浮动文本赋值
                setFlexAbstract(this.getView());
                break;
        }
    }

    /**
     * 成本中心过滤
     */
    private void costCenterF7Filter() {
        // Attached only when the detail cost-center field exists on the layout.
        TripBeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new TripBeforeCostCenterF7SelectListener(this.getView());
        BasedataEdit entryCostCenterF7 = this.getControl("std_entrycostcenter");
        if(entryCostCenterF7 != null) {
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }

    /**
     * 费用承担部门过滤
     */
    protected void costDeptF7Filter() {
        // Same dept filter as the header one, applied to the trip-level entrycostdept field.
        BasedataEdit entrycostDeptF7 = this.getControl("entrycostdept");
        if(entrycostDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getModel());
            entrycostDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
    }

    /**
     * 费用承担公司过滤
     */
    protected void costCompanyF7Filter() {
        BasedataEdit costCompanyF7 = this.getControl("entrycostcompany");
        // entrycostdept of the lookup's row and company are read when the lookup opens; if the row
        // has no cost dept then, the dept-based company filter is not applied.
        if(costCompanyF7 != null) {
            costCompanyF7.addBeforeF7SelectListener(event -> {
                Object costDept = this.getModel().getValue("entrycostdept", event.getRow());
                Object company = this.getModel().getValue("company");
                if(costDept != null) {
                    BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
                    beforeCostCompanyF7SelectListener.beforeF7Select(event);
                }
            });
        }
        // Single selection is forced on every open in which the lookup is shown as a list.
        if(costCompanyF7 != null) {
            // 费用承担公司不能多选
            costCompanyF7.addBeforeF7SelectListener(event -> {
                if(event.getFormShowParameter() instanceof ListShowParameter) {
                    ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
                    formShowParameter.setMultiSelect(false);
                }
            });
        }
    }

    /**
     * 预打开时
     * @param e
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 灰度发布校验
        GrayReleaseUtil.checkGray(e);
    }

    /**
     * 数据绑定时
     * @param e
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 删除分录操作可见性
        setDeleteentryOperationVisible(this.getView());
        // 浮动文本赋值
        setFlexAbstract(this.getView());
    }

    /**
     * 自定义事件
     *
     * @param customEventArgs 事件参数
     */
    public void customEvent(CustomEventArgs customEventArgs) {
        // 获取事件标识
        String eventName = customEventArgs.getEventName();
        // 获取事件的数据
        String eventArgs = customEventArgs.getEventArgs();
        // The switch has only a default branch, so no custom event changes the form.
        switch(eventName) {
            default:
                break;
        }
    }

    /**
     * pre and next read currentStep from the page cache, treating an empty value as 1; openStep
     * ignores targets outside 1 to 5, so pre on step 1 does nothing. Other toolbar items pass
     * through without effect here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // 当前步骤
        String step = this.getPageCache().get("currentStep");
        int currentStep = Integer.parseInt(StringUtils.isEmpty(step)  ? "1" : step);
        if("pre".equals(evt.getItemKey())) {
            openStep(currentStep - 1);
        } else if("next".equals(evt.getItemKey())) {
            // 判断是否启用发票云
            boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(getModel().getValue("costcompany")));
            // 校验当前步骤
            Tuple<Boolean, String> result = TripreimburseByStepUtil.checkStep(this.getView(), invoiceIsEnabled, currentStep);
            // A null result counts as passing; a failed check shows item2 as a tip and keeps the
            // current step.
            if(null != result && !result.item1) {
                this.getView().showTipNotification(result.item2);
                return;
            }
            // 第二步启用自动识别时，触发引入发票
            if(currentStep == 2 && invoiceIsEnabled) {
                // At step 2, with invoice cloud on and the auto flag set, the invoice import
                // plugin's beforeItemClick and itemClick are called directly as if its button were
                // clicked; a cancel in beforeItemClick stops the move to step 3.
                Object[] stepAndAutoTupleResult = TripreimburseByStepUtil.getStepAndAutoTupleResult(this.getModel().getDataEntity());
                if((Boolean)stepAndAutoTupleResult[0]) {
                    FormViewPluginProxy pluginProxy = this.getView().getService(FormViewPluginProxy.class);
                    IFormPlugin plugin = pluginProxy.getPlugin(ImportInvoiceForNewTripReimPCAiPlugin.class.getName());
                    BeforeItemClickEvent beforeEvent = new BeforeItemClickEvent(plugin, "ainewimportinvoice","ainewimportinvoice");
                    plugin.beforeItemClick(beforeEvent);
                    if(beforeEvent.isCancel()) {
                        return;
                    }
                    ItemClickEvent event = new ItemClickEvent(plugin, "ainewimportinvoice","ainewimportinvoice");
                    plugin.itemClick(event);
                }
            }
            // 第二步启用 OCR 时先保存
            if(currentStep == 2 && ErStdConfig.getEnableOcr()) {
                // 保存
                IDataModel model = this.getModel();
                OperateOption operateOption = OperateOption.create();
                // With OCR enabled, step 2 also saves the full data entity through a local
                // operation; a failed save throws KDBizException with the result message, so the
                // step does not advance.
                OperationResult operationResult = ErOperationServiceHelper.localInvokeOperation("save", new DynamicObject[]{model.getDataEntity(true)}, operateOption);
                if(!operationResult.isSuccess()) {
                    throw new KDBizException(operationResult.getMessage());
                }
            }
            // From step 5 this asks for step 6, which openStep ignores.
            openStep(currentStep + 1);
        }
    }

    @Override
    public void click(EventObject evt) {
		super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "labelap12":
                // 插入新行
                int currentIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
                // The new trip is inserted directly after the current row; for example, current
                // row 2 gives a new row at index 3.
                this.getModel().insertEntryRow("tripentry", currentIndex + 1);
                break;
            default:
                break;
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // intertripsum is the callback queued by clientCallBack(); when the client answers it, the
        // summary amounts are recomputed once.
        if("intertripsum".equals(e.getName())) {
            sumAmountInfo(this.getView());
        }
    }

    /**
     * 分步录入实现
     * @param step
     */
    private void openStep(int step) {
        // 超出范围不处理
        if(step < 1 || step > 5) {
            return;
        }
        // A valid step is stored in the page cache so itemClick and afterBindData know where the
        // user is.
        this.getPageCache().put("currentStep", String.valueOf(step));
        // 按钮 也要隐藏
        List<String> allBtn = Arrays.asList("bar_save", "bar_submit", "ainewimportinvoice", "copy", "bar_del", "bar_collapsetrip", "bar_more", "bar_print", "calwithholdingtax", "bar_close", "next");
        // 是否启用发票云
        boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(getModel().getValue("costcompany")));
        // Each list names the containers and buttons shown at one step. They are wrapped in
        // ArrayList because remove is later called on the chosen one, which a fixed-size
        // Arrays.asList list would reject; new lists are built on every call, so removals never
        // carry over to later steps.
        List<List<String>> list = new ArrayList<>(5);
        list.add(new ArrayList(Arrays.asList("alltipsflex", "advconap3", "advconapoffapply", "next", "bar_save", "bar_close")));
        list.add(new ArrayList(Arrays.asList("order_advconap", "invoice_entry_container", "whinvtaxdetailadvconap", "advconapattach", "attachmentpanel", "bar_save", "next", "bar_close")));
        list.add(new ArrayList(Arrays.asList("tripflexpanelap", "ainewimportinvoice", "next", "bar_close", "bar_save", "bar_collapsetrip", "summaryamountinfo")));
        list.add(new ArrayList(Arrays.asList("advconap1", "advconap2", "next", "bar_close", "bar_save")));
        // 最后一步
        List<String> lastStep = new ArrayList<>(Arrays.asList("alltipsflex", "advconap3", "advconapoffapply","invoice_entry_container",
                "advconapattach", "attachmentpanel", "tripflexpanelap", "advconap1", "advconap2", "order_advconap"));
        // 加入按钮
        lastStep.addAll(allBtn);
        // Step 5 shows every container of steps 1 to 4 plus all toolbar buttons.
        list.add(lastStep);
        // 所有可能的控件
        Set<String> all = new HashSet(32);
        for(List<String> entry : list) {
            all.addAll(entry);
        }
        // 要显示的 控件
        List<String> visible = list.get(step - 1);
        // 不启用自动识别时，隐藏引入发票按钮
        Object[] stepAndAutoTupleResult = TripreimburseByStepUtil.getStepAndAutoTupleResult(this.getModel().getDataEntity());
        if(!((Boolean)stepAndAutoTupleResult[0])) {
            // Removing the import button before the show call leaves it in the hide set below.
            visible.remove("ainewimportinvoice");
        }
        this.getView().setVisible(true, visible.toArray(new String[0]));
        if(step == 5) {
            // next is removed only after the show call, so at step 5 it is first shown and then
            // hidden by the second call, since it is then part of the hide set.
            visible.remove("next");
        }
        all.addAll(allBtn);
        // 其余全部隐藏
        all.removeAll(visible);
        // The hide set is all controls minus this step's list; for example, at step 4 it holds
        // order_advconap, tripflexpanelap, bar_submit and others, while advconap1, advconap2,
        // next, bar_close and bar_save stay visible.
        this.getView().setVisible(false, all.toArray(new String[0]));
        // 上一步的按钮
        if(step == 1) {
            // pre is disabled rather than hidden on step 1; it is never in the show or hide lists.
            this.getView().setEnable(false, "pre");
        } else {
            this.getView().setEnable(true, "pre");
        }
        // 导航栏
        CustomControl control = this.getControl("ertripinternavigationbar");
        if(control != null) {
            Map<String, Object> param = new HashMap<>(4);
            param.put("currentStep", step);
            // 是否启用发票云
            param.put("enableInvoice", invoiceIsEnabled ? "1" : "0");
            // The navigation bar receives the step number and enableInvoice as "1" or "0".
            control.setData(param);
        }
    }

    /**
     * 金额相关字段变化时触发汇总回调
     * @param propertyName
     */
    private void clientCallBack(String propertyName) {
        // Only these detail amount, tax, item and currency fields trigger the summary; others,
        // such as tripamount, do not.
        if(Arrays.asList("expenseitem", "approvetax", "iteminoutamount", "orientryamount",
                "entryamount", "orientryappamount", "entryappamount", "taxamount",
                "deductibletax", "entrycurrency").contains(propertyName)) {
            clientCallBack();
        }
    }

    /**
     * The ThreadCache key marks that the callback was already added on this thread, so several
     * changes in one request queue it only once; the key is not removed here.
     */
    private void clientCallBack() {
        String intertripsum = "intertripsum";
        if(!ThreadCache.exists(intertripsum)) {
            this.getView().addClientCallBack(intertripsum);
            ThreadCache.put(intertripsum, 1);
        }
    }
}
