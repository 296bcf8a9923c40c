/*
 * Drives the contract bill edit form by reacting to form lifecycle events, field changes, entry
 * row adds and deletes, hyperlink clicks and operations, and hands most of the business rules to
 * ContractUtil. On new data and before each bind, setWriteOffType stores the company's write-off
 * parameter in writeofftype, and the projectwriteoffamount change case reads it back. Several
 * change cases write fields that have their own case here (currexpenseamount writes
 * expnotpayamount, whose case writes notpayamount), so one edit can run a chain of cases whenever
 * the model raises change events for those writes. beforeDoOperation cancels operations on frozen
 * or integrated bills and on bills with unfinished downstream bills. The sign operations instead
 * open the er_contractsign dialog, whose close is handled in closedCallBack to sync attachments.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.field.writeoffmoney.ContractProjectWriteOffFields;
import kd.fi.er.model.EntityInfo;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 合同单据编辑
 *
 */
public class ContractBillEdit extends AbstractBillPlugIn implements ClickListener, ICloseCallBack, HyperLinkClickListener {
    /**
     * Operation keys refused for bills whose sbilltype is "1". beforeDoOperation checks this list
     * before its per-key switch and returns on a match, so these keys never reach their own cases
     * for such bills.
     */
    private static final String[] INTEGRATE_OP_KEYS = {
            "submit", "docontractsign", "updateconsign", "frozen", "unfrozen", "closebill", "pushtocontractstop"};

    /**
     * Registers click listeners for contractsconn and wbsrcbillno, registers this plugin as the
     * hyperlink listener on the project and expense grids, and installs the contract party lookup
     * filter from the current model and view.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"contractsconn", "wbsrcbillno"});
        EntryGrid entryGrid = this.getControl("projectentryentity");
        // getControl can give nothing when the layout has no such grid, so the listener is added
        // only when the grid is present.
        if (!ObjectUtils.isEmpty(entryGrid)) {
            entryGrid.addHyperClickListener(this);
        }

        EntryGrid expentryGrid = this.getControl("expenseentryentity");
        if (!ObjectUtils.isEmpty(expentryGrid)) {
            expentryGrid.addHyperClickListener(this);
        }
        ContractUtil.setContractPartF7Filter(getModel(),getView());
    }

    /**
     * Runs only for brand-new bills: fills the default currency and contract parties, then the
     * write-off type taken from the company parameter.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ContractUtil.setCurrency(this.getModel());
        ContractUtil.setDefaultParty(this.getView());
        //核销方式赋值
        setWriteOffType();
    }
    /**
     * Reads parameter "er010" for the header company and stores it in writeofftype. It is called
     * both here and from beforeBindData, so a loaded bill gets the current company setting written
     * over the stored value each time it is bound.
     */
    private void setWriteOffType() {
        DynamicObject company = (DynamicObject)getModel().getValue("company");
        String writeType = (String)ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "er010");
        getModel().setValue("writeofftype", writeType);
    }
    /**
     * Returns the value stored by setWriteOffType. The projectwriteoffamount case calls equals on
     * the result, so that case depends on a non-null value having been stored.
     */
    private String getWriteOffType(){
        return (String)getModel().getValue("writeofftype");
    }

    /**
     * After binding, sets changetype on pushed change bills, fills the signing party from the
     * first project row, restores the data-changed flag, collapses or expands the project and
     * terms panels, refreshes write-off amounts and applies the end-date and framework-contract
     * rules.
     */
    @Override
    @SdkDeprecated
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        ContractUtil.refreshHeadContacts(this.getView(), e);
        String opType = "";
        // The parent page is fetched without plugins only to read its page cache key
        // changeoOpType. With no parent view, no cache or a blank value, opType falls back to
        // bar_changea.
        IFormView parentview = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentview != null && parentview.getPageCache() != null) {
            opType = parentview.getPageCache().get("changeoOpType");
        }

        if (StringUtils.isBlank(opType)) {
            opType = "bar_changea";
        }
        IDataModel model = this.getModel();
        // The dirty flag is captured before the automatic setValue calls below, so it can be put
        // back afterwards and an untouched bill does not look modified.
        boolean dataChanged = model.getDataChanged();
        Boolean isPush = model.getDataEntity().getDataEntityState().isPushChanged();
        String detailType = (String) model.getValue("detailtype");

        // Only pushed change bills get a change type. The mapping is bar_changea to A, bar_changeb
        // to B, bar_changec to C and both bar_changed keys to D; A and C also clear expense
        // amounts. Any other opType leaves changetype as it is. Example: with no parent cache,
        // opType becomes bar_changea, so changetype is set to A and the expense amounts are
        // cleared.
        if (isPush && detailType.equalsIgnoreCase("biztype_changebill")) {
            switch (opType) {
                case "bar_changea":
                    model.setValue("changetype", "A");
                    ContractUtil.clearExpAmount(model, view);
                    break;
                case "bar_changeb":
                    model.setValue("changetype", "B");
                    break;
                case "bar_changec":
                    model.setValue("changetype", "C");
                    ContractUtil.clearExpAmount(model,view);
                    break;
                case "bar_changed":
                case "bar_changed_frame":
                    model.setValue("changetype", "D");
                    break;
            }
        }

        // For pushed bills with project rows, the unit and unit type come from project row 0.
        // Nothing is filled when that unit is null.
        if (isPush && this.getModel().getEntryRowCount("projectentryentity") > 0) {
            DynamicObject unit = (DynamicObject) this.getModel().getValue("projectwunit", 0);
            String projectwtype = (String) this.getModel().getValue("projectwtype", 0);
            if (unit != null) {
                DynamicObjectCollection partycoll = this.getModel().getDataEntity(true).getDynamicObjectCollection("contractpartyentry");
                // The fill runs only when no party row has a contractparty yet. The first row
                // whose signcontract is "1" receives the unit and type, the header partb and
                // partbtype get the same values, and the break stops after that single row.
                Set<DynamicObject> chosenParties = partycoll.stream().filter(v -> v.getDynamicObject("contractparty") != null).collect(Collectors.toSet());
                if (chosenParties.size() == 0) {
                    for (int i = 0; i < partycoll.size(); i++) {
                        DynamicObject partyObj = partycoll.get(i);
                        if ("1".equals(partyObj.getString("signcontract"))) {
                            this.getModel().setValue("contractparty", unit, i);
                            this.getModel().setValue("partytype", projectwtype, i);
                            this.getModel().setValue("partb", unit);
                            this.getModel().setValue("partbtype", projectwtype);
                            break;
                        }
                    }
                }
            }
        }

        // Resets the flag only when it was false before, so a bill that was already dirty stays
        // dirty.
        if (!dataChanged) {
            model.setDataChanged(dataChanged);
        }

        AdvContainer projectContainer = this.getControl("advconapproject");
        // 展开关联项目
        int entryRowCount = this.getModel().getEntryRowCount("projectentryentity");
        // The project panel is collapsed when projectentryentity has no rows and expanded
        // otherwise.
        if (entryRowCount < 1) {
            projectContainer.setCollapse(true);
        } else {
            projectContainer.setCollapse(false);
        }
        int itemRowCount = this.getModel().getEntryRowCount("termentry");
        AdvContainer advconap32 = view.getControl("advconap32");
        // 展开合同条款
        if (itemRowCount > 0) {
            advconap32.setCollapse(false);
        } else {
            advconap32.setCollapse(true);
        }

        //刷新核销金额
        if(isPush && !detailType.equals("biztype_stopbill")){
            ContractUtil.refreshWriteOffAmount(getModel(), ContractProjectWriteOffFields.getInstance());
        }

        //根据开始日期控制截止日期
        ContractUtil.controlEndDate(model,model.getValue("startdate"), this.getControl("enddate"));
        ContractUtil.setFrameworkcontractChange(model, getView(), (Boolean)this.getModel().getValue("frameworkcontract"));
    }

    /**
     * Only contractsconn is acted on: it invokes the selectcontracts operation, whose
     * afterDoOperation case writes the chosen contracts into the header. The event source is cast
     * to TextEdit, which assumes the registered controls are text fields.
     */
    public void click(EventObject e) {
        super.click(e);
        String key = ((TextEdit)e.getSource()).getKey();
        switch (key) {
            case "contractsconn":
                this.getView().invokeOperation("selectcontracts");
        }
    }

    /**
     * Handles every field change by property name. Only the first entry of the change set is read,
     * so rowIndex, oldValue and newValue describe the first changed row when several rows change
     * together.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        int rowIndex = valueSet[0].getRowIndex();
        Object oldValue = valueSet[0].getOldValue();
        Object newValue = valueSet[0].getNewValue();
        boolean isCountByExpense = true;

        IDataModel model = this.getModel();
        BigDecimal paypercent = BigDecimal.ZERO;
        BigDecimal expenseamount = BigDecimal.ZERO;

        switch (propName) {
            case "frameworkcontract":
                ContractUtil.setFrameworkcontractChange(model, getView(), (Boolean)newValue);
                break;
            // Copies the row's new amount into expnotpayamount, then totals the expense rows into
            // the header original amounts and refreshes write-off amounts. The expnotpayamount
            // write can in turn re-total notpayamount through its own case.
            case "currexpenseamount":
                model.setValue("expnotpayamount", newValue, rowIndex);
                this.sumBillAmount(model);
                //刷新核销金额
                ContractUtil.refreshWriteOffAmount(getModel(), ContractProjectWriteOffFields.getInstance());
                break;
            // Converts the new original unpaid amount to local currency using changerate, the
            // currency's amtprecision and quotetype. This needs currency and the new value to be
            // set, because both are dereferenced.
            case "orinotpayamount":
                //为单据其他字段取值
                BigDecimal amount = (BigDecimal) newValue;
                BigDecimal changerate =(BigDecimal) model.getValue("changerate");
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                int amtprecision = currency.getInt("amtprecision");
                String expquotetype = (String)model.getValue("quotetype");
                BigDecimal currNotPayAmount = AmountUtils.getCurrencyAmount(amount, changerate, amtprecision, expquotetype);
                //未支付本币金额
                model.setValue("notpayamount", currNotPayAmount);
                BigDecimal orinonpayAmount = (BigDecimal) model.getValue("orinonpayamount");
                //可用余额=未支付-占用
                model.setValue("oriavailableamount", amount.subtract(orinonpayAmount));
                break;
            case "expnotpayamount":
                //单据上的未支付本位
                this.getModel().setValue("notpayamount", AmountUtils.getEntryAmount(this.getModel(), "expenseentryentity", "expnotpayamount"));
                break;
            // A tax amount change recomputes the bill's original amount, the same call that
            // orientryamount and contractamount make.
            case "billtaxamount":
                ContractUtil.refreshOriginalAmount(this.getModel(), getView());
                break;
            case "contractparty":

                //如果合同相关方变化，自动带出电话
                ContractUtil.setTel(this.getModel(), rowIndex);
                ContractUtil.deleteProjectEntry(valueSet[0].getOldValue(), this.getModel());
                this.getView().updateView("partb");
                break;
            case "contractsconn":
                //为空则清除
                if (org.apache.commons.lang.StringUtils.isEmpty((String) newValue)) {
                    this.getModel().deleteEntryData("contractrelation");
                }
                break;
            case "partytype":
                //如果相关方类型变化，清除电话
                ContractUtil.clearTel(this.getModel(), rowIndex);
                ContractUtil.deleteProjectEntry(valueSet[0].getOldValue(), this.getModel());

                break;
            case "changetype":
                //变更类型改变时删除itemfrom为0的费用分录行
                if (model.getValue("detailtype").equals("biztype_applybill")) {
                    return;
                }
                int expcount = model.getEntryRowCount("expenseentryentity");

                if (newValue.equals("C") || newValue.equals("C")) {
                    break;
                } else {
                    // For any type other than C, rows whose itemfrom is "0" are deleted. The loop
                    // runs from the last row back, so a deletion does not shift rows that have not
                    // been visited yet. Example: itemfrom values 0, 1, 0 with new type A remove
                    // rows 2 then 0, leaving only the row marked 1.
                    for (int i = expcount - 1; i >= 0; i--) {
                        if (model.getValue("itemfrom", i).equals("0")) {
                            model.deleteEntryRow("expenseentryentity", i);
                        }
                    }
                }
                break;
            case "expenseamount":
                //刷新核销金额
                ContractUtil.refreshWriteOffAmount(getModel(), ContractProjectWriteOffFields.getInstance());
                //反写未结算金额
                model.setValue("oriexpnotpayamount", newValue, rowIndex);
                break;
            case "oriprojectwriteoffamount":
                // Recomputes the local-currency write-off amount for the changed project row only.
                ContractUtil.refreshWriteOffCurrAmount(getModel(), rowIndex,getView());
                break;
            case "iscurrency":
                // Copies the header currency into contractcurrency whatever the new value of the
                // checkbox is.
                getModel().setValue("contractcurrency",getModel().getValue("currency"));
                break;
            case "startdate":
                ContractUtil.controlEndDate(this.getModel(),newValue,this.getControl("enddate"));
                break;
            case "changedate":
                // A change date earlier than the sign date only raises a tip and the value is
                // kept. Date.before also compares the time of day.
                Date signdate = this.getModel().getDataEntity().getDate("signdate");
                Date changedate = (Date) newValue;
                if (changedate != null && signdate != null && changedate.before(signdate)) {
                    this.getView().showTipNotification(ResManager.loadKDString("变更日期不能早于签订日期。", "ContractUtil_38", "fi-er-business", new Object[0]));
                }
                break;
            case "entrycostcompany":
                int entryRowCount = getModel().getEntryRowCount("expenseentryentity");
                // When expense rows exist and checkExpenseItem rejects the expense item for the
                // changed row under the new cost company, that row's expenseitem is cleared.
                if(entryRowCount>0 && !ContractUtil.checkExpenseItem(getModel(),getView(),rowIndex)){
                    getModel().setValue("expenseitem",null,rowIndex);
                }
                break;
            case "costcompany":

                //费用承担公司变化之后，清除不在其组织范围内的相关方
                ContractUtil.clearPartyNotInOrgScope(getModel(), (DynamicObject) newValue);
                break;
            case "projectwriteoffamount":
                String writeType =  getWriteOffType();
                // Only when write-off type is "2" is the original-currency write-off amount of the
                // row updated from the new local amount.
                if(writeType.equals("2")){
                    //核销方式为2时，同步修改原币核销金额
                    ContractUtil.changeOriWriteOffAmount((BigDecimal)newValue,rowIndex, model);
                }
                break;
            case "orientryamount":
                ContractUtil.refreshOriginalAmount(this.getModel(),getView());
                break;
            case "expebalanceamount":
                // Header balanceamount is the total of expebalanceamount over all expense rows.
                model.setValue("balanceamount",AmountUtils.getEntryAmount(this.getModel(),"expenseentryentity", "expebalanceamount"));
                break;
            case "contractamount":
                //刷新可用、占用和未支付金额
                ContractUtil.refreshWriteOffAmount(getModel(), ContractProjectWriteOffFields.getInstance());
                //刷新单据原币金额
                ContractUtil.refreshOriginalAmount(this.getModel(), getView());
                break;
            case "signdate":
                // Clearing the sign date leaves bizdate unchanged; only a non-null date is copied.
                if(newValue != null) {
                    model.setValue("bizdate", newValue);
                }
                break;
            case "paybyrata":
                // Both prorata amounts are reset to zero and every expense row's paypercent is
                // zeroed. With no expense rows the method returns after resetting the header
                // amounts.
                model.setValue("prorataamount", BigDecimal.ZERO);
                model.setValue("proratataxamount", BigDecimal.ZERO);
                DynamicObjectCollection entryEntitys = model.getEntryEntity("expenseentryentity");
                if(entryEntitys.size()==0){
                    return;
                }else{
                    for(int i = 0; i<entryEntitys.size();i++){
                        model.setValue("paypercent",BigDecimal.ZERO,i);
                    }
                }
                break;
            case "paypercent":
                // The result is prorataamount times paypercent divided by 100, rounded HALF_EVEN
                // to the contract currency's precision. Example: prorata 100 and percent 12.345
                // give 12.345, which rounds to 12.34 at precision 2. contractcurrency,
                // prorataamount and the new percent must all be non-null.
                int entryPrecision = ((DynamicObject)model.getValue("contractcurrency")).getInt("amtprecision");
                paypercent = (BigDecimal)newValue;
                BigDecimal prorataamount = (BigDecimal)model.getValue("prorataamount");

                expenseamount = prorataamount.multiply(paypercent).
                        divide(BigDecimal.valueOf(100), entryPrecision, RoundingMode.HALF_EVEN);
                model.setValue("expenseamount",expenseamount,rowIndex);
                break;
            case "prorataamount":
                // Every expense row is recomputed from the new prorata amount and its own
                // paypercent with the same formula and rounding. An empty entry makes the method
                // return.
                DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
                if(entryEntity.size()==0){return;}
                int precision = ((DynamicObject)model.getValue("contractcurrency")).getInt("amtprecision");
                for(int i = 0 ; i < entryEntity.size(); i++){
                    DynamicObject entryobj  = entryEntity.get(i);
                    paypercent = (BigDecimal)entryobj.get("paypercent");
                    expenseamount = ((BigDecimal)model.getValue("prorataamount")).multiply(paypercent).
                            divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_EVEN);
                    model.setValue("expenseamount",expenseamount,i);

                }

                break;
            case "notpayamount":
                // availableamount equals notpayamount minus nonpayamount. Example: 500 unpaid and
                // 120 occupied give 380.
                BigDecimal notpayamount = (BigDecimal) newValue;
                BigDecimal nonpayAmount = (BigDecimal)model.getValue("nonpayamount");
                model.setValue("availableamount", notpayamount.subtract(nonpayAmount));
                break;
            case "oriapplyamount":
                break;
            case "std_entrycostcenter":
              // The cost center change is delegated only when the new value is set.
              if(newValue!=null && newValue!=""){
              ErCostCenterUtil.costEntryCenterChangeContractForPC(getView(),newValue,rowIndex);
              }
              break;
            case "currency":
                // Nothing happens until contractcurrency is set. The rate and quote type are then
                // looked up for the contract currency, and each is written only when the map holds
                // a non-null entry; otherwise the old value stays.
                if(model.getValue("contractcurrency")==null)
                    return;
                Map<String,Object> currentExchangeRateMap =
                        AmountChangeUtil.getCurrentEntryExchangeRate(ErCommonUtils.getPk(model.getValue("contractcurrency")),model);
                if(currentExchangeRateMap !=null && currentExchangeRateMap.containsKey("exchangeRate") && currentExchangeRateMap.get("exchangeRate")!=null){
                    model.setValue("changerate",currentExchangeRateMap.get("exchangeRate"));
                }
                if(currentExchangeRateMap !=null && currentExchangeRateMap.containsKey("quoteType") && currentExchangeRateMap.get("quoteType")!=null){
                    model.setValue("quotetype",currentExchangeRateMap.get("quoteType"));
                }
                break;
            default:
        }
    }

    /**
     * Writes the total expenseamount over all expense rows into three header original-currency
     * fields. The orinotpayamount write can then run its own case, which derives notpayamount and
     * oriavailableamount. It is called after a currexpenseamount change and after expense rows are
     * deleted.
     */
    private void sumBillAmount(IDataModel dataModel) {
        BigDecimal expenseamount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "expenseamount");
        dataModel.setValue("oribalanceamount", expenseamount);
        dataModel.setValue("oricanloanamount", expenseamount);
        dataModel.setValue("orinotpayamount", expenseamount);
    }

    /**
     * Checks run in order: the frozen-status check, the integrated-bill check, then the per-key
     * checks. The frozen check does not return, so later checks still run and can show another tip
     * on the same attempt. Any failed check cancels the operation.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((FormOperate) e.getSource()).getOperateKey();
        String opName = ((FormOperate) e.getSource()).getOperateName().toString();
        List<String> status = new ArrayList();
        // The single-element list wraps the current billstatus for ContractUtil.isFrozen.
        status.add((String)this.getModel().getValue("billstatus"));
        //单据冻结时不允许执行相关操作
        if(ContractUtil.isFrozen(status)){
            if(ContractUtil.isFrozenOp(key)){
                e.setCancel(true);
                getView().showTipNotification(String
                        .format(ResManager.loadKDString("单据处于冻结状态，无法执行该操作。","ContractBillEdit_3",
                                "fi-er-formplugin",new Object[0]),opName));
            }
        }
        //集成相关操作不支持集成单据执行
        if (Arrays.stream(INTEGRATE_OP_KEYS).anyMatch(v -> key.equals(v))) {
            // Bills whose sbilltype is "1" are refused for every key in INTEGRATE_OP_KEYS, with a
            // tip naming the bill number.
            String sbilltype = (String) getModel().getValue("sbilltype");
            if ("1".equals(sbilltype)) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("单据编号：%1$s为集成单据，无法进行此操作，请重新选择。",
                                "ContractBillList_28", "fi-er-formplugin", new Object[0]), getModel().getValue("billno")));
                e.setCancel(true);
                return;
            }
        }

        switch (key) {
            case "draw_project":
                // Drawing projects needs at least one party row with a chosen contractparty, but
                // only when isFilterBySup is true for this model.
                DynamicObjectCollection partycoll = this.getModel().getDataEntity(true).getDynamicObjectCollection("contractpartyentry");
                Set<DynamicObject> chosenParties = partycoll.stream().filter(v -> v.getDynamicObject("contractparty") != null).collect(Collectors.toSet());
                if (chosenParties.size() == 0 && ContractUtil.isFilterBySup(this.getModel())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择签约方名称。", "ContractBillEdit_2", "fi-er-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            case "frozen":
                // Freezing and unfreezing are done by ContractUtil here, before the operation;
                // afterDoOperation shows the success tip when the operation result succeeds.
                ContractUtil.froze((Long) this.getModel().getDataEntity().getPkValue(), this.getView());
                break;
            case "unfrozen":
                ContractUtil.unFroze((Long) this.getModel().getDataEntity().getPkValue(), this.getView());
                break;
            case "save":
            case "submit":
                // The pay-by-rata amount check receives the event and may cancel the save or
                // submit.
                ContractUtil.contractPaybyrataCheckAmount(e,this.getModel(),this.getView());
                break;
            case "publicreimburseframework":
            case "publicreimbursenonframework":
            case "publicreimburse":
            case "assetreimburseframework":
            case "assetreimburse":
                // The reimburse keys run three checks, each of which cancels and returns on
                // failure: the related-contract check with a label chosen for asset keys versus
                // public keys, the repayment-bill check, and the unfinished-downstream check.
                if (!ContractUtil.checkRelationContract(getView(), null,
                        !"assetreimburseframework".equals(key) && !"assetreimburse".equals(key)
                                ? ResManager.loadKDString("对公报销单", "ApplyPayMobEdit_1",
                                "fi-er-formplugin", new Object[0])
                                : ResManager.loadKDString("资产报账单", "PublicReimListPlugin_4", "fi-er-formplugin", new Object[0]),
                        key)) {
                    e.setCancel(true);
                    return;
                }
                if (!this.checkDownRepayBill()) {
                    e.setCancel(true);
                    return;
                }

                List listpub = this.checkHasOnWayBills();
                if (listpub.size() > 0) {
                    getView().showTipNotification(String
                            .format(String.format(ResManager.loadKDString("存在未完成的下游单据，请先完成流程后再进行操作“%1$s”。",
                                    "ContractBillList_9","fi-er-formplugin",new Object[0]),opName)));
                    e.setCancel(true);
                    return;
                }
                break;
            case "changedprojectower":
                String bStatus = (String) getModel().getValue("billstatus");
                if ("H".equals(bStatus) || "I".equals(bStatus) || "J".equals(bStatus)) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "所选单据的单据状态不支持变更干系人，请重新选择单据。", "ContractBillList_2", "fi-er-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }

                final String detailTypeC = (String) getModel().getValue("detailtype");
                if ("biztype_stopbill".equals(detailTypeC) || "biztype_changebill".equals(detailTypeC)) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "合同变更单/合同终止单不支持变更干系人，请重新选择单据。", "ContractBillList_3", "fi-er-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;

            case "pushtoprepay":
            case "pushtoprepayframe":
                // The prepay keys run the same three checks, but leave through break; nothing
                // follows the switch, so the result is the same.
                if (!ContractUtil.checkRelationContract(getView(), null, ResManager.loadKDString("预付单",
                        "ErHomeAddNewDialogPlugin_5", "fi-er-formplugin", new Object[0]), key)) {
                    e.setCancel(true);
                    break;
                }
                if (!this.checkDownRepayBill()) {
                    e.setCancel(true);
                    break;
                }
                List listpre = this.checkHasOnWayBills();
                if (listpre.size() > 0) {
                    getView().showTipNotification(String
                            .format(ResManager.loadKDString("存在未完成的下游单据，请先完成流程后再进行操作“%1$s”。",
                                    "ContractBillList_9","fi-er-formplugin",new Object[0]),opName));
                    e.setCancel(true);
                }
                break;
            case "pushwithholding":
                break;
            case "docontractsign":
            case "updateconsign":
                // docontractsignCheck cancels the operation in every path, either on a failed
                // check or after opening the sign dialog.
                docontractsignCheck(e,key);
                break;
            case "pushtocontractstop":
                List listStop = this.checkHasOnWayBills();
                if (listStop.size() > 0) {
                    getView().showTipNotification(String
                            .format(ResManager.loadKDString("存在未完成的下游单据，请先完成流程后再进行操作“%1$s”。",
                                    "ContractBillList_9","fi-er-formplugin",new Object[0]),opName));
                    e.setCancel(true);
                    return;
                }
                //继续校验以本单为来源的合同单据
                Long pkidStop = (Long) getModel().getDataEntity(true).getPkValue();
                if (pkidStop == null || pkidStop.longValue() == 0) {
                    break;
                }
                String onWayCondStop = "A,B,C,D";
                DynamicObjectCollection downstreamBillsStop = QueryServiceHelper.query("er_contractbill","id,billstatus",
                        new QFilter[] { new QFilter("srcsourceid", "in", new Long[] { pkidStop }) });
                long countStop = downstreamBillsStop.stream().filter(b->onWayCondStop.contains(b.getString("billstatus"))).count();
                if(countStop>0){
                    getView().showTipNotification(String
                            .format(ResManager.loadKDString("存在未完成的下游单据，请先完成流程后再进行操作“%1$s”。",
                                    "ContractBillList_9","fi-er-formplugin",new Object[0]),opName));
                    e.setCancel(true);
                    return;
                }
                break;
            case "pushcontractchange":
                List onwaylistChange = this.checkHasOnWayBills();
                if (onwaylistChange.size() > 0) {
                    getView().showTipNotification(String
                            .format(ResManager.loadKDString("存在未完成的下游单据，请先完成流程后再进行操作“%1$s”。",
                                    "ContractBillList_9","fi-er-formplugin",new Object[0]),opName));
                    e.setCancel(true);
                }
                break;
            case "pushcostestimatebill":
                //仅框架合同可下推费用暂估单
                if (!(Boolean) getModel().getValue("frameworkcontract")) {
                    getView().showTipNotification(ResManager.loadKDString("仅框架合同可下推费用暂估单。","ContractBillList_15","fi-er-formplugin",new Object[0]));
                    e.setCancel(true);
                    return;
                }
                //截止日期校验
                Boolean deadlineControl = ErStdConfig.getContractDeadlineControl();
                // The end-date check applies only when the deadline-control setting is false. Both
                // dates go through a string round-trip to yyyy-MM-dd, so the time of day is
                // dropped: pushing on the end date itself is allowed, and the day after is
                // refused.
                if (!deadlineControl) {
                    Date now = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(new Date()), "yyyy-MM-dd");
                    Date enddate = (Date) getModel().getValue("enddate");
                    if (enddate != null) {
                        Date enddateNorm = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(enddate), "yyyy-MM-dd");
                        if (now.after(enddateNorm)) {
                            getView().showTipNotification(String.format(ResManager.loadKDString(
                                    "单据“%1$s”已超过合同截止日期，无法下推。", "ContractBillList_24", "fi-er-formplugin",
                                    new Object[0]), getModel().getValue("billno")));
                            e.setCancel(true);
                            return;
                        }
                    }
                }
                List listCost = this.checkHasOnWayBills();
                if (listCost.size() > 0) {
                    getView().showTipNotification(String
                            .format(ResManager.loadKDString("存在未完成的下游单据，请先完成流程后再进行操作“%1$s”。",
                                    "ContractBillList_9","fi-er-formplugin",new Object[0]),opName));
                    e.setCancel(true);
                }
                break;
            default:

                break;
        }
    }


    /**
     * Reacts after operations run: shows freeze and unfreeze results, writes selected contracts
     * into the header, presets new party rows, and opens an asset reimbursement push.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        IDataModel model = this.getModel();
        switch (key) {
            case "selectcontracts":
                ContractUtil.setHeadConnContracts(this.getModel());
                break;
            case "unfrozen":
                OperationResult opResult = e.getOperationResult();
                if (opResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("解冻成功。", "ContractBillList_7", "fi-er-formplugin", new Object[0]));
                }
                break;
            case "frozen":
                OperationResult opFrozenResult = e.getOperationResult();
                if (opFrozenResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("冻结成功。", "ContractBillList_8", "fi-er-formplugin", new Object[0]));
                }
                break;
            case "newentrypartya":
                // The new party row is taken to be the last row. Side A rows get signcontract "0"
                // and type bos_org, and side B rows get "1" and bd_supplier; the afterBindData
                // party fill looks for the "1" rows.
                int entryRowCount = model.getEntryRowCount("contractpartyentry");
                model.setValue("signcontract", "0", entryRowCount-1);
                model.setValue("partytype", "bos_org", entryRowCount-1);
                break;
            case "newentrypartyb":
                int entryRowCounts = model.getEntryRowCount("contractpartyentry");
                model.setValue("signcontract", "1", entryRowCounts-1);
                model.setValue("partytype", "bd_supplier", entryRowCounts-1);
                break;
            case "assetreimburseframework":
            case "assetreimburse":
                OperationResult assetResult = e.getOperationResult();
                // Only after a successful operation on a saved bill is a push to
                // er_publicreimbursebill opened. It carries isAssetBill and a rule id that depends
                // on which asset key ran.
                if(assetResult.isSuccess()) {
                    Long pk = (Long)getModel().getDataEntity(true).getPkValue();
                    if(pk != null && pk != 0L) {
                        Map<String, String> params = new HashMap<>();
                        params.put("isAssetBill", "true");
                        if("assetreimburse".equalsIgnoreCase(key)) {
                            params.put("ruleId", "1492840107886103552");
                        } else {
                            params.put("ruleId", "1505676134673826816");
                        }
                        List<Long> pks = Collections.singletonList(pk);
                        ErAIUtils.pushReimView(pks, "er_contractbill",
                                "er_publicreimbursebill", getView(), params);
                    }
                }
                break;
            default:

        }
    }

    /**
     * Acts only on the er_contractsign dialog opened by docontractsignCheck. Attachments are
     * synced for a saved bill only when the returned map holds both ok and attachmentData.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(org.apache.commons.lang.StringUtils.equalsIgnoreCase("er_contractsign", actionId)) {
            Map<String, Object> returnData = (Map)closedCallBackEvent.getReturnData();
            if(returnData != null && returnData.containsKey("ok") && returnData.containsKey("attachmentData")) {
                Long pk = (Long)getModel().getDataEntity(true).getPkValue();
                if(pk != null && pk != 0L) {
                    ContractUtil.synAttachment("er_contractbill", Collections.singletonList(pk), returnData);
                }
            }

        }
    }

    /**
     * Only added project rows have an effect: they trigger a write-off amount refresh.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        switch (entryName) {
            case "contractpartyentry":
                e.getRowDataEntities();

                break;
            case "projectentryentity":
                //刷新核销金额
                ContractUtil.refreshWriteOffAmount(getModel(), ContractProjectWriteOffFields.getInstance());
                break;
            default:
        }
    }

    /**
     * Blocks deleting linked rows on change bills. Framework contracts skip the expense check
     * entirely. Otherwise the delete is cancelled if any selected expense row has itemfrom "1", or
     * any selected party row has partentryfrom "botp".
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        int[] rowIndexs = e.getRowIndexs();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (entryName) {
            case "expenseentryentity":
                if((Boolean)this.getModel().getValue("frameworkcontract")) {
                    return;
                }
                if (model.getValue("detailtype").equals("biztype_changebill") && Arrays.stream(rowIndexs).anyMatch(row -> "1".equals(model.getValue("itemfrom", row)))) {
                    view.showTipNotification(ResManager.loadKDString("关联生成的分录行不允许删除。", "ContractBillEdit_1", "fi-er-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
            case "contractpartyentry":
                if (model.getValue("detailtype").equals("biztype_changebill") && Arrays.stream(rowIndexs).anyMatch(row -> "botp".equals(model.getValue("partentryfrom", row)))) {
                    view.showTipNotification(ResManager.loadKDString("关联生成的分录行不允许删除。", "ContractBillEdit_1", "fi-er-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                break;
        }
    }
    /**
     * After expense rows are deleted, the header original amounts are re-totalled and the head
     * amounts are refreshed from the expenses. Deleting project rows refreshes write-off amounts,
     * and deleting party rows runs project cleanup with a null old value.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel dataModel = this.getModel();
        switch (entryName) {
            case "expenseentryentity":
                this.sumBillAmount(dataModel);
                ContractUtil.refreshHeadAmountByExpense(this.getModel(),this.getView());
                break;
            case "projectentryentity":
                ContractUtil.refreshWriteOffAmount(getModel(), ContractProjectWriteOffFields.getInstance());
                break;
            case "contractpartyentry":
                ContractUtil.deleteProjectEntry(null, this.getModel());
            default:
        }
    }

    /**
     * projectbillno links open through the project handler and wbsrcbillno links through the
     * purchase contract handler. Other fields are ignored.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        switch (fieldName) {
            case "projectbillno":
                ContractUtil.handleProjectHyperLink(this.getModel(), this.getView(), rowIndex);
                break;
            case "wbsrcbillno":
                ContractUtil.handlePurContractHyperLink(this.getModel(), this.getView(), rowIndex);
                break;
        }

    }

    /**
     * Refreshes writeofftype from the company parameter before the data is bound to controls, so
     * loaded bills get the setting too.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setWriteOffType();
    }

    /**
     * 下游还款单校验
     */
    private boolean checkDownRepayBill() {
        // An unsaved bill, with a null or zero primary key, passes without any lookup.
        Long[] billIds = new Long[1];
        Long pkid = (Long) this.getModel().getDataEntity(true).getPkValue();
        if (pkid != null && pkid.longValue() != 0L) {
            billIds[0] = pkid;
            // The conversion tracker lists the target bills of this bill by entity name. Only
            // er_repaymentbill targets are looked at, and they are queried for statuses A to E.
            // Any hit shows a tip and returns false.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(this.getModel().getDataEntity(true).getDataEntityType().getName(), billIds);
            if (targetBills.containsKey("er_repaymentbill")) {
                HashSet<Long> targetBillIds = targetBills.get("er_repaymentbill");
                if (targetBillIds != null && targetBillIds.size() > 0) {
                    DynamicObjectCollection downBills = QueryServiceHelper.query("er_repaymentbill", "id,billstatus", new QFilter[]{new QFilter("id", "in", targetBillIds.stream().mapToLong(Long::longValue).toArray()), new QFilter("billstatus", "in", Lists.newArrayList(new Character[]{'A', 'B', 'C', 'D', 'E'}))});
                    if (downBills != null && downBills.size() > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("单据“%s”已存在在途下游还款单，不允许同时关联预付/借款/报销。", "ProjectPushValidatePlugin_2", "fi-er-formplugin", new Object[]{this.getModel().getValue("billno")}));
                        return false;
                    }
                }
            }
            return true;
        } else {
            return true;
        }
    }
    /**
     * 过滤合同单据类型为“合同台账”,才能执行确认签约和更新台账签约
     */
    private void docontractsignCheck(BeforeDoOperationEventArgs e,String operateKey) {
        //检验单据类型
        String detailType = (String) getModel().getValue("detailtype");
        // Only bills whose detailtype is biztype_applybill may be signed or have their signing
        // updated; anything else is cancelled with a tip.
        if(!"biztype_applybill".equals(detailType)){
            this.getView().showTipNotification(ResManager.loadKDString(
                    "单据类型为“合同台账”，才能执行此操作。", "ContractBillList_31", "fi-er-formplugin", new Object[0]));
            e.setCancel(true);
            return;

        }
        //检验下游变更单据
        Long pkid = (Long)getModel().getDataEntity(true).getPkValue();
        if(pkid != null && pkid != 0L){
            // The OR filter returns this bill plus every contract bill whose expense rows name
            // this bill in wbsrcbillid. Change bills among them whose status is contained in
            // "A,B,C,D" block the operation. This bill itself counts only if it is a change bill.
            QFilter qFilter = new QFilter("id", "=", pkid);
            QFilter wbFilter = new QFilter("expenseentryentity.wbsrcbillid", "=", pkid);
            qFilter.or(wbFilter);
            DynamicObjectCollection contractDy = QueryServiceHelper.query("er_contractbill", "id,billno,billstatus,detailtype,changetype",
                    new QFilter[] {qFilter});
            String onWayCondition = "A,B,C,D";
            List<DynamicObject> changebillDy = contractDy.stream().filter(
                    v -> "biztype_changebill".equals(v.getString("detailtype")) && onWayCondition.contains(v.getString("billstatus"))
            ).collect(Collectors.toList());
            if (changebillDy.size() > 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("存在未完成的下游变更单据，请先完成流程后再进行操作。",
                                "ContractBillList_30", "fi-er-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }
        //检验单据状态
        String billStatus = (String) getModel().getValue("billstatus");
        // updateconsign requires status F and docontractsign requires status E; any other status
        // cancels with a tip.
        if("updateconsign".equals(operateKey)){
            if(!"F".equals(billStatus)){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "单据类型为“合同台账”，合同状态为“执行中”时才能执行此操作。", "ContractBillList_14", "fi-er-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }else if("docontractsign".equals(operateKey)){
            if(!"E".equals(billStatus)){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "单据类型为“合同台账”，合同状态为“审核通过”时才能执行此操作。", "ContractBillList_11", "fi-er-formplugin", new Object[0]));
                e.setCancel(true);
                return;

            }
        }
        // The dialog caption depends on the key: one title for confirming signing and another for
        // updating it.
        String formname = "docontractsign".equals(operateKey) ? ResManager
                .loadKDString("确认签约信息", "ContractBillList_12", "fi-er-formplugin", new Object[0])
                : ResManager.loadKDString("更新签约信息", "ContractBillList_13", "fi-er-formplugin", new Object[0]);


        // Opens er_contractsign as a modal form and passes the bill id as contractId. Its close
        // comes back to closedCallBack under the action id er_contractsign.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("er_contractsign");//设置动态表单Id
        //合同id，用于手动签约表单赋值
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("contractId", pkid);
        showParameter.setCustomParams(customParam);
        showParameter.setCaption(formname);
        showParameter.setCloseCallBack(new CloseCallBack(this,"er_contractsign"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
        // The operation is cancelled even on success, so it never runs directly; the sign dialog
        // and its close callback do the work instead.
        e.setCancel(true);

    }


    /**
     * 校验是否存在在途单据
     */
    public List checkHasOnWayBills() {
        // Returns the names of downstream entities that have unfinished bills linked to this bill.
        // A name can appear twice, because prepay and reimburse bills are each checked through two
        // entry paths; callers only test whether the list is empty. An unsaved bill gets an empty
        // list.
        List<String> billTypes = new ArrayList<>(4);
        Long[] billIds = new Long[1];
        Long pkid = (Long) this.getModel().getDataEntity(true).getPkValue();
        if (pkid == null || pkid.longValue() == 0L) {
            return billTypes;
        }
        billIds[0] = pkid;

        // Prepay and reimburse links are skipped when the configuration value is "2". Contract
        // change and stop bills are always checked. Statuses "B,C,E,F" count as unfinished for
        // prepay and reimburse bills, and "A,B,C,D" for contract bills.
        if (!"2".equals(ErStdConfig.getApplyprojectbillRelated())) {
            //预付关联合同
            EntityInfo prepayInfo = new EntityInfo.Builder()
                    .entityName("er_prepaybill")
                    .entryName("expenseentryentity")
                    .sourceName("wbsrcbillid")
                    .build();
            if (ContractUtil.getProjectHasOnWayBills(billIds, prepayInfo, "B,C,E,F").size() > 0) {
                billTypes.add("er_prepaybill");
            }

            prepayInfo = new EntityInfo.Builder()
                    .entityName("er_prepaybill")
                    .entryName("contractentry")
                    .sourceName("contractsid")
                    .build();
            if (ContractUtil.getProjectHasOnWayBills(billIds, prepayInfo, "B,C,E,F").size() > 0) {
                billTypes.add("er_prepaybill");
            }

            //对公报账、资产报账关联合同
            EntityInfo reimburseInfo = new EntityInfo.Builder()
                    .entityName("er_publicreimbursebill")
                    .entryName("contractentry")
                    .sourceName("contractsid")
                    .build();
            if (ContractUtil.getProjectHasOnWayBills(billIds, reimburseInfo, "B,C,E,F").size() > 0) {
                billTypes.add("er_publicreimbursebill");
            }
            reimburseInfo = new EntityInfo.Builder()
                    .entityName("er_publicreimbursebill")
                    .entryName("expenseentryentity")
                    .sourceName("wbsrcbillid")
                    .build();
            if (ContractUtil.getProjectHasOnWayBills(billIds, reimburseInfo, "B,C,E,F").size() > 0) {
                billTypes.add("er_publicreimbursebill");
            }
        }


        //合同变更、合同终止
        EntityInfo contractInfo = new EntityInfo.Builder()
                .entityName("er_contractbill")
                .entryName("expenseentryentity")
                .sourceName("wbsrcbillid")
                .build();
        // Contract bills link back through the expense entry field wbsrcbillid, which covers
        // change and stop bills made from this contract.
        if (ContractUtil.getProjectHasOnWayBills(billIds, contractInfo, "A,B,C,D").size() > 0) {
            billTypes.add("er_contractbill");
        }

        return billTypes;
    }
}
