/*
 * Shows or hides a bill's budget balance and budget hint controls, and re-queries the balance when
 * fields that affect it change. afterBindData, refreshIsQueryBudget and afterDoOperation each work
 * out whether budget applies from the company (or the current org when the company is empty), the
 * form type and the budgetMsgControl parameter, then set header, column and card-row visibility.
 * They share state through the page cache: a query flag set during binding or a company change
 * gates every later re-query in propertyChanged. Trip forms also get per-row card and
 * embedded-grid visibility through newTripBudgetDisplay and dynamicDisplay.
 */
package kd.fi.er.formplugin.budget;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EmbedSubEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * 单据预算显示控制
 *  a.根据是否启用预算及单据状态控制预算余额、预算提示字段的显示
 *  b.监听公司字段变化，刷新预算显示
 *  c.监听日期、费用承担部门、费用承担公司、费用项目、项目等字段变化，重新查询预算余额
 * </pre>
 */
public class BillShowBudget extends AbstractBillPlugIn {

    /**
     * Written to only once, to log the showbudgetposition value before the balance is built.
     */
    private static Log logger = LogFactory.getLog(BillShowBudget.class);

    /**
     * Runs after data binding and sets the page-cache query flag that propertyChanged relies on.
     * Visibility is first hidden when budget is off or the status does not qualify, then turned
     * back on only for the allowed case. Repayment bills return before the flag can be turned on,
     * so they never re-query.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 判断当前业务是否显示预算- 显示预算可获取预算查询状态值
        IFormView view = getView();
        IDataModel model = getModel();
        Long companyId = null;
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company != null) {
            companyId = (Long) company.getPkValue();
        }
        if (companyId == null) {
            // 公司为空时取当前组织
            companyId = RequestContext.get().getOrgId();
        }
        String formId = view.getEntityId();
        boolean isShowBudget = BudgetCommonUtil.isShowBudget(formId, companyId);
        // The same parameter value drives both the stored trip field and the amount-or-hint choice
        // in controlBudgeIsVisible below.
        String budgeMsgValue = (String) ErCommonUtils.getEMParameter(companyId, "budgeMsgControl");
        setBudgetMsgControl(budgeMsgValue);
        // 显示预算的单据状态
        String showBudgetStatus = "A,B,C,D";
        String billStatus = (String)model.getValue("billstatus");
        boolean isBudgetStatus = Boolean.FALSE;
        // A substring test on the status list: "C" passes, "E" does not.
        if(null != billStatus && showBudgetStatus.contains(billStatus)){
            isBudgetStatus = Boolean.TRUE;
        }
        if (!isShowBudget) {
            // 不显示预算，直接隐藏预算查询按钮及预算余额字段
            view.setVisible(Boolean.FALSE, new String[] { "viewbudget" });
            view.setVisible(Boolean.FALSE, new String[] { "budgetamount" });
            view.setVisible(Boolean.FALSE, new String[] { "budgetmsg" });
            view.setVisible(Boolean.FALSE, new String[] { "flex_budget" });
            view.setVisible(Boolean.FALSE, new String[] { "lab_budgetbalance" });
            view.setVisible(Boolean.FALSE, new String[] { "entrybudgetamount" });
            view.setVisible(Boolean.FALSE, new String[] { "entrybudgetmsg"});
            }
        if (!isBudgetStatus) {
            // 单据状态不显示预算控件值
            view.setVisible(Boolean.FALSE, new String[] { "budgetamount" });
            view.setVisible(Boolean.FALSE, new String[] { "budgetmsg" });
            view.setVisible(Boolean.FALSE, new String[] { "flex_budget" });
            view.setVisible(Boolean.FALSE, new String[] { "lab_budgetbalance" });
            view.setVisible(Boolean.FALSE, new String[] { "entrybudgetamount" });
            view.setVisible(Boolean.FALSE, new String[] { "entrybudgetmsg"});
        }
        // A separate EAS query flag re-shows the header amount even when one of the two blocks
        // above has just hidden it.
        if(BudgetCommonUtil.getIsQueryEASBudgetFlag(getPageCache())){
            view.setVisible(Boolean.TRUE, new String[] { "budgetamount" });
            }
        // Reset before any early return so that a bill which does not qualify never keeps a flag
        // left over from earlier.
        BudgetCommonUtil.setIsQueryBudgetFlag(getPageCache(), Boolean.FALSE);
        // 还款不查预算
        if (ErEntityTypeUtils.isRepaymentBill(formId)) {
            return;
        }
        // Stores the combined condition as the text "true" or "false" under this page-cache key.
        getPageCache().put("enable_query_budget_and_show_budget", String.valueOf(isShowBudget && isBudgetStatus));
        if (isShowBudget && isBudgetStatus) {
            // 获取所显示预算位置,默认费用明细
            String displyValue = BudgetCommonUtil.getNewTripBudgetDisply(view);
            controlBudgeIsVisible(view, budgeMsgValue, displyValue);
            // Only from this point does propertyChanged go past its early return and re-query
            // balances.
            BudgetCommonUtil.setIsQueryBudgetFlag(getPageCache(), Boolean.TRUE);
            if (BudgetCommonUtil.isTripReimGrid(view)) {
                // 设置预算显示位置为头还是费用种类
                model.setValue("showbudgetposition", SystemParamterUtil.getShowBudgetPosition(companyId));
                // "0" keeps the balance on the rows and hides the header label; any other value
                // keeps the header label and hides both entry columns.
                if ("0".equals(model.getValue("showbudgetposition"))) {
                    view.setVisible(Boolean.FALSE, new String[] { "lab_budgetbalance" });
                } else {
                    view.setVisible(Boolean.FALSE, new String[] { "entrybudgetamount" });
                    view.setVisible(Boolean.FALSE, new String[] { "entrybudgetmsg" });
                }
            }
            if(model.getProperty("showbudgetposition") != null){
            	logger.info("调用预算接口前showbudgetposition:"+model.getValue("showbudgetposition"));
            }
            // Position "1" on a trip grid, and the mobile trip grid form in every case, build the
            // balance once at header level. Everything else builds it per detail field.
            if ((BudgetCommonUtil.isTripReimGrid(view) && "1".equals(model.getValue("showbudgetposition")))
                    || StringUtils.equals("er_tripreim_grid_mb", view.getFormShowParameter().getFormId())) {
                BudgetCommonUtil.buildBudgetAmountFieldByHead(view);
            } else {
                BudgetCommonUtil.buildBudgetAmountField(view);
            }
        }
        newTripBudgetDisplay(view, isShowBudget, isBudgetStatus);
    }
    
    /*
     *新差旅业务单据预算显示
     */
    protected void newTripBudgetDisplay(IFormView view, boolean isShowBudget, boolean isBudgetStatus) {
        // Handles only card-grid trip reimbursements and the trip-request type checked here; other
        // forms pass through untouched. Position "0" keeps the budget on trip rows and hides it on
        // expense entries, and any other position does the reverse. When budget is off or the
        // status does not qualify, both are hidden. Within the side that stays visible,
        // budgeMsgControl "0" shows the amount and "1" shows the hint, so any other value hides
        // both. Example: position "0" with parameter "1" shows budgetmsg on each trip row and
        // hides both expense-entry columns.
        String formId = getView().getEntityId();
        if ((ErEntityTypeUtils.isCardGridTripReimburseBill(formId) || ErEntityTypeUtils.isTripReqBillInter(formId))) {// 判断新差旅单据表单类型
            
            boolean hiddenTrip = false;
            boolean hiddenEntry = false;
            DynamicObject company = (DynamicObject) view.getModel().getValue("company");
            // Read again from the company here instead of reusing the value from the caller,
            // because refreshIsQueryBudget and afterDoOperation also call this method.
            String budgeMsgValue = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company),
                    "budgeMsgControl");
            if (isShowBudget && isBudgetStatus) {
                String displyValue = BudgetCommonUtil.getNewTripBudgetDisply(view);
                if ("0".equals(displyValue)) {
                    hiddenEntry = true;// 全部显示行程分录
                } else {
                    hiddenTrip = true;// 全部显示费用分录
                }
                
            } else {
                hiddenEntry = true;
                hiddenTrip = true;
            }
            
            Control tripentry = view.getControl("tripentry");
            if (tripentry instanceof CardEntry) {
                CardEntry cardEntry = (CardEntry) tripentry;
                boolean showAmount = !hiddenTrip && ("0".equals(budgeMsgValue) ? true : false);
                boolean showMsg = !hiddenTrip && ("1".equals(budgeMsgValue) ? true : false);
                // Visibility is set row by row, so it covers only the trip rows present when this
                // runs.
                for (int i = 0; i < getModel().getEntryRowCount("tripentry"); i++) {
                    cardEntry.setChildVisible(showAmount, i, new String[] { "budgetamount" });
                    cardEntry.setChildVisible(showMsg, i, new String[] { "budgetmsg" });
                }
            }
            
            Control entryentity = view.getControl("entryentity");
            if (entryentity instanceof EmbedSubEntryGrid || entryentity instanceof CardEntry ) {
                boolean showAmount = !hiddenEntry && ("0".equals(budgeMsgValue) ? true : false);
                boolean showMsg = !hiddenEntry && ("1".equals(budgeMsgValue) ? true : false);
                if (entryentity instanceof EmbedSubEntryGrid) {
                    EmbedSubEntryGrid subEntryGrid = (EmbedSubEntryGrid) entryentity;
                    // The embedded grid receives either the integer 63 or false as the column's vi
                    // property, depending on the flag.
                    subEntryGrid.setColumnProperty("entrybudgetamount", "vi", showAmount ? 63 : showAmount);
                    subEntryGrid.setColumnProperty("entrybudgetmsg", "vi", showMsg ? 63 : showMsg);
                } else {
                    CardEntry cardEntry = (CardEntry) entryentity;
                    // For a card entry only child row 0 is updated.
                    cardEntry.setChildVisible(showAmount, 0, new String[] { "entrybudgetamount" });
                    cardEntry.setChildVisible(showMsg, 0, new String[] { "entrybudgetmsg" });
                }
                
            }
        }
    }
    
    // 字段变化时刷新预算显示或重新查询预算余额
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reads only the first change-set entry, so the row and parent-row indexes come from that
        // single change. A company change always refreshes visibility. All other fields need the
        // query flag from the page cache, and that flag is set only by afterBindData or
        // refreshIsQueryBudget.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        int parentIndex = e.getChangeSet()[0].getParentRowIndex();
        if ("company".equalsIgnoreCase(propName)) {
            // 控制公司改变后查询按钮及预算余额等相关字段隐藏或显示
            refreshIsQueryBudget();
            return;
        }

        // 不查预算的话，不用查实预算
        if (!BudgetCommonUtil.getIsQueryBudgetFlag(getPageCache())) {
            return;
        }
        IFormView view = getView();
        IDataModel model = getModel();  
        // In header-position mode the balance is rebuilt only at header level, and the per-field
        // switch below is skipped.
        if ((BudgetCommonUtil.isTripReimGrid(view) || StringUtils.equals("er_tripreim_grid_mb", view.getFormShowParameter().getFormId()))
                && "1".equals(model.getValue("showbudgetposition"))) {
            buildHeadBgLable(propName, view);
            return;
        }
        boolean isPc = !(view instanceof IMobileView);
        boolean isDailyBill = false;// 日常费用报销
        // A bill counts as a daily reimbursement when its expenseitem field sits on the
        // expenseentryentity entity.
        if (model.getProperty("expenseitem") != null
                && "expenseentryentity".equalsIgnoreCase(model.getProperty("expenseitem").getParent().getName())) {
            isDailyBill = true;
        }
        switch (propName) {
            case "bizdate":
            case "signdate":
            case "fiperiod":
            case "costcompany": {// 表头费用承担公司
                if (BudgetCommonUtil.isTripReimGrid(view)) {
                    // A header date, period or cost company change refreshes every expense row
                    // under the first trip row, always with parent index 0. Three expense rows
                    // give calls (0,0), (1,0) and (2,0).
                    DynamicObjectCollection tripEntry = (DynamicObjectCollection) model.getDataEntity(true)
                            .get("tripentry");
                    if (tripEntry.size() > 0) {
                        DynamicObjectCollection expenseEntryEntity = tripEntry.get(0)
                                .getDynamicObjectCollection("entryentity");
                        if (expenseEntryEntity.size() > 0) {
                            for (int i = 0; i < expenseEntryEntity.size(); i++) {
                                BudgetCommonUtil.buildBudgetAmountField(view, i, 0);
                            }
                        }
                    }
                } else {
                    BudgetCommonUtil.buildBudgetAmountField(view);
                }
            }
                break;
            case "costdept": {// 表头费用承担部门
                // A header cost department counts only when the bill's cost-org show type is "1".
                String costDeptShowType = CommonServiceHelper.getBillCostOrgShowType(getView());
                if ("1".equals(costDeptShowType)) {
                    BudgetCommonUtil.buildBudgetAmountField(view);
                }
            }
                break;
            // Falls through, so a department change on a detail line is handled the same way as a
            // company change.
            case "entrycostdept":// 费用明细上的费用承担部门
                // entrycostcompany改变后查询预算余额
            case "entrycostcompany": {
                DynamicObject entryCostCompany = (DynamicObject) model.getValue("entrycostcompany",rowIndex);
                // Daily bills re-query only once the row has an expense item. The row must also
                // have a cost company with a non-zero key.
                if(!isDailyBill || (isDailyBill && model.getValue("expenseitem", rowIndex) !=null)) {
                    if(entryCostCompany == null || ((Long) entryCostCompany.getPkValue()).compareTo(Long.valueOf(0L)) == 0) {
                        break;
                    }
                    // Daily bills on PC refresh just the changed row; mobile and other bills
                    // rebuild the whole field.
                    if (isDailyBill && isPc) {
                        BudgetCommonUtil.buildBudgetAmountField(view, rowIndex, parentIndex);
                    } else {
                        BudgetCommonUtil.buildBudgetAmountField(view);
                    }
                }
            }
                break;
            case "std_entrycostcenter": // 费用明细核算维度
                // An empty cost center stops here; a filled one falls through to the expense-item
                // handling.
                if(model.getValue("std_entrycostcenter", rowIndex) == null) {
                    break;
                }
                // 费用明细上的费用项目改变-添加日常费用判断
            case "expenseitem":
            case "std_project":
            case "happendate":
            case "tripexpenseitem":// 差旅明细费用项目
                // These detail fields re-query only on daily, trip-grid or new trip forms. PC
                // refreshes the changed row and mobile rebuilds everything.
                if (isDailyBill || BudgetCommonUtil.isTripReimGrid(view)
                        || ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId()) || ErEntityTypeUtils.isTripReqBillInter(view.getEntityId())) {
                    if (isPc) {
                        BudgetCommonUtil.buildBudgetAmountField(view,rowIndex,parentIndex);
                    } else {
                        BudgetCommonUtil.buildBudgetAmountField(view);
                    }
                }
                break;
            case "travelexpenseitem":
          case "travelcostdept":
          case "travelcostcompany":{//新差旅明细费用项目            
              if (BudgetCommonUtil.isTripReimGrid(view) || ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())) {
                  // Travel detail changes need a travel expense item on the row; without one
                  // nothing is queried.
                  if(model.getValue("travelexpenseitem",rowIndex) == null) {
                      break;
                  }else {
                    BudgetCommonUtil.buildBudgetAmountField(view,rowIndex,parentIndex);
                }
              }
          }break;
            case "tripcurrency"://新行程金额改变
                case "entrycurrency":{//原行程币别改变
                    // Currency changes re-query only on new trip forms, always for the changed
                    // row.
                    if (ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId()) || ErEntityTypeUtils.isTripReqBillInter(view.getEntityId())) {
                      BudgetCommonUtil.buildBudgetAmountField(view,rowIndex,parentIndex);
                  }
                }break;
            default:
                break;
        }
    }
    
    /**
     * 表头显示预算余额
     * 
     * @param propName
     * @param view
     */
    private void buildHeadBgLable(String propName, IFormView view) {
        // Joins the extension budget properties and four header fields into one comma-separated
        // text. The balance is rebuilt when the changed property name occurs in it, and the test
        // matches substrings, not whole tokens.
        String extBudgetProp = ErStdConfig.getBudgetPropExt();
        String splitStr = ",";
        StringBuilder props = new StringBuilder();
        props.append(extBudgetProp).append(splitStr) // 扩展预算字段
                .append("bizdate").append(splitStr) // 业务日期
                .append("costdept").append(splitStr) // 费用承担部门
                .append("headexpenseitem").append(splitStr) // 关联费用项目
                .append("headproject");// 关联项目
        if (props.toString().contains(propName)) {
            BudgetCommonUtil.buildBudgetAmountFieldByHead(view);
        }
    }

    /**
     * Recomputes budget visibility after a company change and stores the result as the page-cache
     * query flag and as the isquerybudget field. Bill status is not checked here, so
     * newTripBudgetDisplay receives true for it.
     */
    protected void refreshIsQueryBudget() {
        IFormView view = getView();
        IDataModel model = getModel();
        // Starts at 0 so that an empty company takes the same org fallback as a zero key.
        Long companyId = 0L;
        if(model.getValue("company") !=null) {
            companyId = (Long) ((DynamicObject) model.getValue("company")).getPkValue();
        }
        if (companyId == null || companyId.compareTo(Long.valueOf(0L)) == 0) {
            // 公司为空时取当前组织
            companyId = RequestContext.get().getOrgId();
        }
        // 判断当前业务是否显示预算- 显示预算可获取预算查询状态值
        String formId = getView().getEntityId();
        boolean isShowBudget = BudgetCommonUtil.isShowBudget(formId, companyId);
        String budgeMsgValue = (String) ErCommonUtils.getEMParameter(companyId, "budgeMsgControl");
        // 根据参数显示余额列表信息
        // 控制预算查询按钮显示-若不启用预算，则不显示-
        view.setVisible(isShowBudget, new String[] { "viewbudget" });
        // 不显示预算，直接隐藏预算查询按钮及预算余额字段-若不启用预算，则直接隐藏余额字段
        if (!isShowBudget) {
            view.setVisible(Boolean.FALSE, new String[] { "viewbudget" });
            view.setVisible(Boolean.FALSE, new String[] { "budgetamount" });
            view.setVisible(Boolean.FALSE, new String[] { "budgetmsg" });
            view.setVisible(Boolean.FALSE, new String[] { "flex_budget" });
            view.setVisible(Boolean.FALSE, new String[] { "lab_budgetbalance" });
            view.setVisible(Boolean.FALSE, new String[] { "entrybudgetamount" });
            view.setVisible(Boolean.FALSE, new String[] { "entrybudgetmsg"});
        }else {
            // When budget is on, "0" shows the amounts, "1" shows the hints, and any other value
            // leaves these four fields as they were.
            if ("0".equals(budgeMsgValue)) { // 显示预算余额
                view.setVisible(Boolean.TRUE, new String[] { "budgetamount" });
                view.setVisible(Boolean.TRUE, new String[] {"entrybudgetamount" });
                view.setVisible(Boolean.FALSE, new String[] { "budgetmsg" });
                view.setVisible(Boolean.FALSE, new String[] { "entrybudgetmsg" });
            } else if ("1".equals(budgeMsgValue)) { // 显示预算提示
                view.setVisible(Boolean.TRUE, new String[] { "budgetmsg" });
                view.setVisible(Boolean.TRUE, new String[] {"entrybudgetmsg" });
                view.setVisible(Boolean.FALSE, new String[] { "budgetamount" });
                view.setVisible(Boolean.FALSE, new String[] { "entrybudgetamount" });
            }
            // 获取所显示预算位置信息 默认费用明细-新出差
            String displyValue = SystemParamterUtil.getNewTripBudgetDisply(companyId);
            controlBudgeIsVisible(view, budgeMsgValue, displyValue);
        }
        view.setVisible(isShowBudget, new String[] { "flex_budget" });
        view.setVisible(isShowBudget, new String[] { "lab_budgetbalance" });
        BudgetCommonUtil.setIsQueryBudgetFlag(getPageCache(), isShowBudget);
        // The dirty flag is saved and restored around writing isquerybudget, so a company change
        // alone does not mark the bill as modified through this field.
        boolean dataChange = model.getDataChanged();
        model.setValue("isquerybudget", isShowBudget);
        newTripBudgetDisplay(view, isShowBudget, true);
        model.setDataChanged(dataChange);
    }
        
        
    /**
     * 根据区域参数控制余额列显示
     * 
     * @param view
     * @param budgeMsgValue
     * @param displyValue
     */
    private void controlBudgeIsVisible(IFormView view, String budgeMsgValue, String displyValue) {
        // An empty parameter is treated like "0", the balance display. "1" shows the header hint
        // and passes the entry hint to dynamicDisplay as the field to show, with the amount fields
        // to hide. Any other value changes nothing.
        if (StringUtils.isEmpty(budgeMsgValue)) {
            // 未配置预算控制参数时默认显示预算余额
            dynamicDisplay(view, "budgetamount", "budgetmsg", "entrybudgetmsg",
                    displyValue, Boolean.TRUE, Boolean.FALSE);
        } else {
            switch (budgeMsgValue) {
                // 预算余额
                case "0":
                dynamicDisplay(view, "budgetamount", "budgetmsg", "entrybudgetmsg",
                        displyValue, Boolean.TRUE, Boolean.FALSE);
                    break;
                // 预算提示
                case "1":
                    view.setVisible(Boolean.TRUE, new String[] { "budgetmsg" });
                dynamicDisplay(view, "entrybudgetmsg", "budgetamount", "entrybudgetamount",
                            displyValue, Boolean.FALSE, Boolean.TRUE);
                    break;
                default:
                    break;
            }
        }


    }
    
    /*
     * 差旅单据记录预算提示参数
     */
    private void setBudgetMsgControl(String value) {
        // Only trip reimbursement, trip request and card-grid reimbursement forms carry the
        // budgetmsgcontrol field, so other forms skip the write.
        IDataModel model = getModel();
        String formId = getView().getEntityId();
        if (!StringUtils.isEmpty(formId) && (ErEntityTypeUtils.isTripReimburseBill(formId) || ErEntityTypeUtils.isTripReqBill(formId) || ErEntityTypeUtils.isCardGridTripReimburseBill(formId))) {
            model.setValue("budgetmsgcontrol", value);
        } else {
            return;
        }
    }

    /**
     * 显示指定预算字段并控制行程及费用明细中的预算字段
     * 
     * @param view
     * @param budgetAmountField 需显示的字段
     * @param budgetMsgField 需隐藏的字段
     * @param entryBudgetMsgField 需隐藏的明细字段
     * @param displyValue 预算显示位置
     * @param amountVisible 预算余额显示
     * @param msgVisible 预算提示显示
     */
    private void dynamicDisplay(IFormView view, String budgetAmountField, String budgetMsgField, String entryBudgetMsgField, String displyValue,
            Boolean amountVisible, Boolean msgVisible) {
        // Shows the first field and hides the next two on every form. The trip-row and grid work
        // that follows happens only on PC and only when the form is not a trip grid. For new trip
        // forms, position "0" applies the two flags to trip-row amount and hint and hides both
        // expense columns; any other position hides the trip-row fields and applies the flags to
        // the columns. Example: flags false and true at position "1" hide the trip-row fields, set
        // entrybudgetamount to false and set entrybudgetmsg to 63.
        view.setVisible(Boolean.TRUE, new String[] { budgetAmountField });
        view.setVisible(Boolean.FALSE, new String[] { budgetMsgField });
        view.setVisible(Boolean.FALSE, new String[] { entryBudgetMsgField });
        String formId = getView().getEntityId();
        boolean isTripReimburseBillNew = false;
        if (ErEntityTypeUtils.isCardGridTripReimburseBill(formId) || ErEntityTypeUtils.isTripReqBillInter(formId)) {
            isTripReimburseBillNew = true;
        }
        boolean isPc = !(view instanceof IMobileView);
        if (!BudgetCommonUtil.isTripReimGrid(view) && isPc) {
            Control tripentry = view.getControl("tripentry");
            if (tripentry instanceof CardEntry) {
                CardEntry cardEntry = (CardEntry) tripentry;
                for (int i = 0; i < getModel().getEntryRowCount("tripentry"); i++) {
                    // These two card children follow the flags on every trip row, whatever the
                    // display position.
                    cardEntry.setChildVisible(amountVisible, i, new String[] { "cardentryflexpanelap4" });
                    cardEntry.setChildVisible(msgVisible, i, new String[] { "budgetmsgcardentry" });
                    if (isTripReimburseBillNew) {
                        if ("0".equals(displyValue)) {
                            cardEntry.setChildVisible(amountVisible, i, new String[] { "budgetamount" });
                            cardEntry.setChildVisible(msgVisible, i, new String[] { "budgetmsg" });
                        } else {
                            cardEntry.setChildVisible(false, i, new String[] { "budgetmsg" });
                            cardEntry.setChildVisible(false, i, new String[] { "budgetamount" });
                        }
                    }
                }
            }
            // 如果是新行程业务则需要在动态显示费用明细预算
            if (isTripReimburseBillNew) {
                Control entryentity = view.getControl("entryentity");
                if (entryentity instanceof EmbedSubEntryGrid) {
                    EmbedSubEntryGrid subEntryGrid = (EmbedSubEntryGrid) entryentity;
                    if (!"0".equals(displyValue)) {
                        subEntryGrid.setColumnProperty("entrybudgetamount", "vi",
                                amountVisible ? 63 : amountVisible);
                        subEntryGrid.setColumnProperty("entrybudgetmsg", "vi",
                                msgVisible ? 63 : msgVisible);
                    } else {
                        subEntryGrid.setColumnProperty("entrybudgetamount", "vi", false);
                        subEntryGrid.setColumnProperty("entrybudgetmsg", "vi", false);
                    }
                }
            }
        }
    }
    /**
     * After submit or unsubmit on new trip forms, budget visibility is recomputed the same way as
     * on a company change. Nothing is re-queried and the page-cache flag is left unchanged. When
     * budget is off, both trip and entry budget fields are hidden; otherwise the amount-or-hint
     * choice is applied again.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String key = operate.getOperateKey();
        // 单据提交和撤销更新预算显示
        if ("submit".equals(key) || "unsubmit".equals(key)) {
            IFormView view = getView();  
            if(ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId()) || ErEntityTypeUtils.isTripReqBillInter(view.getEntityId())) {
                IDataModel model = getModel();
                Long companyId = 0L;
                if(model.getValue("company") !=null) {
                    companyId = (Long) ((DynamicObject) model.getValue("company")).getPkValue();
                }
                if (companyId == null || companyId.compareTo(Long.valueOf(0L)) == 0) {
                    // 公司为空时取当前组织
                    companyId = RequestContext.get().getOrgId();
                }
                // 判断当前业务是否显示预算- 显示预算可获取预算查询状态值
                String formId = getView().getEntityId();
                boolean isShowBudget = BudgetCommonUtil.isShowBudget(formId, companyId);
                String budgeMsgValue = (String) ErCommonUtils.getEMParameter(companyId, "budgeMsgControl");
                // 根据参数显示余额列表信息
                // 控制预算查询按钮显示-若不启用预算，则不显示-
                view.setVisible(isShowBudget, new String[] { "viewbudget" });
                if (!isShowBudget) {
                    newTripBudgetDisplay(view, isShowBudget, true);
                }else {
                    String displyValue = SystemParamterUtil.getNewTripBudgetDisply(companyId);
                    controlBudgeIsVisible(view, budgeMsgValue, displyValue);
                }
            }
        }
    }
    
}
