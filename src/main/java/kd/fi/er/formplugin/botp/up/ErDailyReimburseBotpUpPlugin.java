/*
 * Acts as the upstream-pull plugin for a daily reimbursement bill, with three jobs. It lets the
 * user pick approved daily application bills to write off. It lets the user pick unreimbursed trip
 * orders for one expense row. It opens the source bill behind a hyperlinked row. The
 * "addapplycheck" new-entry operation is cancelled and replaced by a modal picker fed by
 * getBillList(true); closedCallBack then draws the chosen rows through BotpDrawServiceStdImpl and
 * paints them into the model. The chooseorder toolbar item is gated by beforeItemClick (exactly
 * one selected expense row), opens the order picker, and its result is turned into orderentry rows
 * for that expense row. Deleting an application row also removes write-off rows from the loan
 * bills pushed from that application, and changing costcompany prunes loan and prepay rows
 * according to company system parameters.
 */
package kd.fi.er.formplugin.botp.up;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.trip.dailybiz.DailyReimCreateOrderEntrysUtil;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEnhancedConvertReportUtil;
import kd.fi.er.business.utils.ReimburseUpAppQfilterUtil;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.Recorder;
import kd.fi.er.formplugin.botp.up.service.BotpDrawServiceStdImpl;
import kd.fi.er.formplugin.botp.up.service.IBotpDrawService;
import kd.fi.er.formplugin.botp.up.service.ValidBillArg;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself for row clicks on the writeoffapply grid and for hyperlink clicks on the three
 * write-off grids; hyperLinkClick below handles the hyperlink clicks.
 */
public class ErDailyReimburseBotpUpPlugin extends ErAbstractBotpUpPlugin implements RowClickEventListener {
    /**
     * Used only to trace the early returns of the order-picker branch in closedCallBack.
     */
    private static final Log log = LogFactory.getLog(ErDailyReimburseBotpUpPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // The parent registrations run first; every grid lookup below is null-checked, so a form
        // layout that lacks one of these entries simply skips that listener.
        super.registerListener(e);
        AbstractGrid writeoffapplyEntry = this.getControl("writeoffapply");
        if (writeoffapplyEntry != null) {
            writeoffapplyEntry.addRowClickListener(this);
            writeoffapplyEntry.addHyperClickListener(this);
        }

        AbstractGrid clearLoanEntry = this.getControl("writeoffmoney");
        if (clearLoanEntry != null) {
            clearLoanEntry.addHyperClickListener(this);
        }

        AbstractGrid withholdingentry = this.getControl("withholdingentry");
        if (withholdingentry != null) {
            withholdingentry.addHyperClickListener(this);
        }

        // Routes this toolbar's clicks to beforeItemClick and itemClick, where the chooseorder
        // item is handled.
        this.addItemClickListeners("advcontoolbarap3");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only NewEntry and DeleteEntry sources are handled here; every other operation passes
        // through with just the parent's handling.
        if (source instanceof NewEntry) {// 新增分录操作
            NewEntry newEntry = (NewEntry) source;
            String operateKey = newEntry.getOperateKey();
            if ("addapplycheck".equalsIgnoreCase(operateKey)) {
                // Cancelling stops the platform from adding a blank writeoffapply row; rows are
                // added later from the picker's result instead.
                args.setCancel(true);
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("er_apply_draw");
                // The action id "er_apply_draw" is what closedCallBack compares against to run the
                // draw-and-paint branch.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_apply_draw"));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // Passing true also admits application bills where the applier is the project
                // owner, but only for filter ranges "0" and "4" in getBillList.
                List<Map<String, Object>> bills = (List<Map<String, Object>>) this.getBillList(true);
                Iterator<Map<String, Object>> iterator = bills.iterator();
                // Marks every candidate row as coming from the expenseentryentity entry of its
                // source bill before the list goes to the picker.
                for (int i = 0; i < bills.size(); i++) {
                    Map<String, Object> row = iterator.next();
                    row.put("entrykey", "expenseentryentity");
                }
                formShowParameter.setCustomParam("billlist", bills);
                // Boolean from getWriteType: true only when the page cache holds the current
                // write-off type.
                formShowParameter.setCustomParam("writeofftype", this.getWriteType());
                formShowParameter.setCustomParam("costorgusemode", this.getModel().getValue("costorgusemode"));
                this.getView().showForm(formShowParameter);
            }
        } else if (source instanceof DeleteEntry) {
            // The parent delete handling runs for every DeleteEntry operation, before the
            // application-row check below.
            this.handleDeleteEvt(args, source);
            String operateKey = ((DeleteEntry) source).getOperateKey();
            if ("deleteapplyentry".equalsIgnoreCase(operateKey)) {
                // When no writeoffapply row is current, entryRowEntity is null and the standard
                // delete goes ahead uncancelled.
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("writeoffapply");
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("writeoffapply", entryCurrentRowIndex);
                if (entryRowEntity != null) {
                    // The standard delete is cancelled because this branch deletes the row itself
                    // and also has to clean up dependent rows.
                    args.setCancel(true);
                    // The source id is read before the row is deleted, because the row's data is
                    // gone afterwards.
                    Object sourceApplyBillId = entryRowEntity.get("sourceapplybillid");
                    this.getModel().deleteEntryRow("writeoffapply", entryCurrentRowIndex);
                    // The source id is held as text and parsed to Long; findTargetBills returns
                    // the downstream bill ids of this application, grouped by entity.
                    Map<String, HashSet<Long>> findTargetBills = BFTrackerServiceHelper.findTargetBills("er_dailyapplybill", new Long[]{Long.valueOf((String) sourceApplyBillId)});
                    // Only loan bills pushed from the application are considered; when none exist
                    // the lookup gives null and only the application row is removed.
                    HashSet<Long> loanBillIds = findTargetBills.get("er_dailyloanbill");
                    if (loanBillIds != null) {
                        Iterator<Long> iterator = loanBillIds.iterator();
                        while (iterator.hasNext()) {
                            sourceApplyBillId = iterator.next();
                            // For example, if application 100 was pushed to loan bills 200 and
                            // 201, every writeoffmoney row whose sourcebillid is "200" or "201" is
                            // deleted.
                            this.deleteEntryBySourceBillId("writeoffmoney", "sourcebillid", sourceApplyBillId);
                        }
                    }

                    // Refreshes amounts that depend on the write-off rows just removed.
                    this.recalculateAmount();
                }
            }
        }
    }

    /**
     * 点击选择订单按钮
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("chooseorder".equals(itemKey)) {
            // Both checks run independently: with no selection the first message appears, and with
            // two or more rows only the second fires; exactly one row lets the click continue to
            // itemClick.
            int[] selectRows = this.getAssetSelectedRows();// 必须且只能选择一行费用明细
            if (selectRows == null || selectRows.length < 1) {
                evt.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请先选择一行费用明细。", "ErDailyReimburseBotpUpPlugin_1", "fi-er-formplugin",
                        new Object[0]));
            }
            if (selectRows != null && selectRows.length > 1) {
                evt.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("只能选择一行费用明细。", "ErDailyReimburseBotpUpPlugin_2", "fi-er-formplugin",
                        new Object[0]));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("chooseorder".equals(key)) {
            // Reached only when beforeItemClick did not cancel, so exactly one expense row is
            // selected here.
            this.openChooseOrder();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("deleteapplyentry".equalsIgnoreCase(args.getOperateKey())) {
        }
    }

    /**
     * 根据源单id删除分录行
     *
     * @param entryName
     * @param sourcebillName
     * @param sourcebillid
     */
    private void deleteEntryBySourceBillId(String entryName, String sourcebillName, Object sourcebillid) {
        // Compares with String.equals, so a row matches only when its field holds a String with
        // the same text as sourcebillid; for example, a Long value 200 in the field would never
        // equal "200".
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
        List<Integer> deleteIndex = Lists.newArrayList();
        for (int i = 0; i < entryEntity.size(); i++) {
            if (sourcebillid.toString().equals(entryEntity.get(i).get(sourcebillName))) {
                deleteIndex.add(i);
            }
        }

        // Indexes are collected first and deleted in one call, so removing rows cannot shift the
        // positions still being scanned.
        if (!deleteIndex.isEmpty()) {
            this.getModel().deleteEntryRows(entryName, deleteIndex.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * 打开未报销订单选单页面
     */
    protected void openChooseOrder() {
        FormShowParameter showParameter = new FormShowParameter();
        // The same form id doubles as the close-callback action id, which closedCallBack matches
        // through getFormId to run the order branch.
        showParameter.setFormId(this.getFormId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));
        Map<String, Object> customParam = showParameter.getCustomParams();
        // Sends the order numbers already present on orderentry, so the picker receives what has
        // been chosen before.
        customParam.put("existOrderNums", this.getExistOrderNums());
        customParam.put("applier", ErCommonUtils.getPk(this.getModel().getValue("applier")));
        customParam.put("creator", ErCommonUtils.getPk(this.getModel().getValue("creator")));
        // The company parameter decides whether the application bill ids are sent: getApplybillIds
        // fills the set only when the value is "1".
        Object onlyChooseTripOrder = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(this.getModel().getValue("company")), "onlychoosetriporder");
        customParam.put("reqbillIds", this.getApplybillIds(onlyChooseTripOrder));
        customParam.put("onlychoosetriporder", onlyChooseTripOrder);
        customParam.put("companyId", ErCommonUtils.getPk(this.getModel().getValue("company")));
        this.getView().showForm(showParameter);
    }

    /**
     * 引单数据源
     * @return
     */
    protected Object getBillList() {
        // Without the project-owner option, ranges "0" and "4" match on applier alone.
        return this.getBillList(false);
    }

    protected Object getBillList(boolean includeApplierAndProjectOwer) {
        BotpDrawServiceStdImpl impl = new BotpDrawServiceStdImpl(this.getModel(), this.getView());
        // Aliases flatten expense entry fields into one row per expense entry, with billid and
        // entryid identifying the source bill and its entry.
        String selectFieds = "id as billid,billno,applier,org,company,description,bizdate,expenseentryentity.expenseitem as expenseitem,"
                + "expenseentryentity.entrycurrency as entrycurrency,expenseentryentity.exchangerate as exchangerate,"
                + "expenseentryentity.orgiexpebalanceamount as orgiexpebalanceamount," + "expenseentryentity.expebalanceamount as expebalanceamount,"
                + "expenseentryentity.id as entryid,expenseentryentity.entrycostdept as costdept,"
                + "expenseentryentity.std_entrycostcenter as costcenter,expenseentryentity.entrycostcompany as costcompany";
        // Only bills in status E that still have a positive original-currency expense balance on
        // the entry are offered.
        QFilter qFilter = new QFilter("billstatus", "=", "E");
        qFilter.and(new QFilter("expenseentryentity.orgiexpebalanceamount", ">", BigDecimal.ZERO));
        // The company parameter chooses the scope: "0" applier and company, "1" department (org),
        // "2" company, "4" applier only; any other value adds no scope condition.
        String filterType = ErCommonUtils.getEMParameter(this.getCompany(), "relatapplybillfilterrange").toString();
        switch (filterType) {
            case "0": {
                if (includeApplierAndProjectOwer) {
                    // The applier and project-owner conditions are OR-ed into one group, which is
                    // then AND-ed with the rest; for example, a bill owned by another applier but
                    // listing this applier as project owner still qualifies.
                    qFilter.and(new QFilter("applier", "=", this.getApplier()).or("projectower.FBASEDATAID_id", "in", Collections.singletonList(this.getApplier())));
                } else {
                    qFilter.and(new QFilter("applier", "=", this.getApplier()));
                }
                qFilter.and(new QFilter("company", "=", this.getCompany()));
                break;
            }
            case "1": {
                qFilter.and(new QFilter("org", "=", this.getDept()));
                break;
            }
            case "2": {
                qFilter.and(new QFilter("company", "=", this.getCompany()));
                break;
            }
            case "4": {
                if (includeApplierAndProjectOwer) {
                    qFilter.and(new QFilter("applier", "=", this.getApplier()).or("projectower.FBASEDATAID_id", "in", Collections.singletonList(this.getApplier())));
                } else {
                    qFilter.and(new QFilter("applier", "=", this.getApplier()));
                }
                break;
            }
            default:
                break;
        }
        // Restricts candidates to the reimbursement bill's own currency, where it has one.
        if (getModel().getDataEntity().getDynamicObjectType().getProperties().containsKey("currency")) {
            Object currency = ErCommonUtils.getPk(this.getView().getModel().getValue("currency"));
            if (currency != null) {
                qFilter.and(new QFilter("currency", "=", currency));
            }
        }

        QFilter reimbursetypeQfilter = null;
        // The reimbursement-type condition is added only when the model declares reimbursetype.
        if (this.getView().getModel().getProperty("reimbursetype") != null) {
            String reimbursetype = (String) this.getModel().getValue("reimbursetype");
            // Any specific type other than expense, blank or asset must match exactly; otherwise
            // the expense family is matched. For example, "asset" or null falls to the else branch
            // and admits expense, blank, otherexpenses or null types.
            if (!"expense".equals(reimbursetype) && !" ".equals(reimbursetype) && !"asset".equals(reimbursetype) && reimbursetype != null) {
                reimbursetypeQfilter = new QFilter("reimbursetype", "=", this.getModel().getValue("reimbursetype"));
            } else {
                reimbursetypeQfilter = new QFilter("reimbursetype", "=", "expense")
                        .or("reimbursetype", "=", " ")
                        .or("reimbursetype", "=", "otherexpenses")
                        .or("reimbursetype", "=", null);
            }

            //特殊业务场景单据上游费用明细过滤
            qFilter = ReimburseUpAppQfilterUtil.setBizitemFilter(this.getModel(), qFilter, reimbursetypeQfilter);
            qFilter.and(reimbursetypeQfilter);
        }
        ValidBillArg arg = new ValidBillArg("er_dailyapplybill", selectFieds, new QFilter[]{qFilter});
        // getExistPks supplies the application bill and entry ids already on writeoffapply, as
        // source bill id mapped to entry ids.
        return impl.getValidBills(this.getExistPks(), new ValidBillArg[]{arg});
    }

    /**
     * formid
     *
     * @return
     */
    protected String getFormId() {
        // Subclasses can override this to use another order picker; the value also serves as the
        // close-callback action id.
        return "er_travel_up_order";
    }

    /**
     * 已选择的订单号
     *
     * @return
     */
    protected Set<String> getExistOrderNums() {
        // A set, so an order number that appears on several orderentry rows is counted once.
        Set<String> ordernums = new HashSet<String>(12);
        this.getEntryOrderNums(this.getView(), ordernums);
        return ordernums;
    }

    /**
     * 获取订单分录的订单号
     *
     * @param view
     * @param ordernums
     */
    protected void getEntryOrderNums(IFormView view, Set<String> ordernums) {
        DynamicObjectCollection orderEntry = view.getModel().getEntryEntity("orderentry");
        orderEntry.stream().forEach(m -> {
            // Rows with a blank order number are skipped.
            if (StringUtils.isNotBlank(m.getString("ordernumber"))) {
                ordernums.add(m.getString("ordernumber"));
            }
        });
    }

    /**
     * 获取核销申请分录中已选申请单id
     *
     * @return
     */
    protected Set<Long> getApplybillIds(Object value) {
        Set<Long> applybillIds = new HashSet<Long>(2);
        // For any value other than "1" an empty set is returned; for "1" the set holds the source
        // bill ids from each write-off row's writeoffapply_lk link rows.
        if ("1".equals(value)) {
            this.getModel().getEntryEntity("writeoffapply").forEach(e -> e.getDynamicObjectCollection("writeoffapply_lk").forEach(m -> {
                applybillIds.add(m.getLong("writeoffapply_lk_sbillid"));
            }));
        }

        return applybillIds;
    }

    /**
     * 获取已经引过单的id
     *
     * @return
     */
    private Map<Long, List<Long>> getExistPks() {
        // Groups source entry ids by source application id; rows (100,1), (100,2), (101,5) give
        // {100:[1,2], 101:[5]}. With no rows an empty map is returned.
        Map<Long, List<Long>> result = new HashMap<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("writeoffapply");
        if (entryEntity != null && entryEntity.size() >= 1) {
            for (DynamicObject row : entryEntity) {
                long sourcebillid = row.getLong("sourceapplybillid");
                List<Long> entryIds = result.get(sourcebillid);
                if (entryIds == null) {
                    entryIds = new ArrayList<>();
                    result.put(sourcebillid, entryIds);
                }
                entryIds.add(row.getLong("sourceapplyentryid"));
            }

            return result;
        } else {
            return result;
        }
    }

    /**
     * 选单界面关闭回调
     *
     * @param closedCallBackEvent
     */
    @SdkDeprecated
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        BotpDrawServiceStdImpl impl = new BotpDrawServiceStdImpl(this.getModel(), this.getView());
        // Stays -1 unless the order branch sets it; the reselect step near the end runs only when
        // it is 0 or more.
        int expenseIndex = -1;

        Object[] parma = new Object[]{this.getView(), closedCallBackEvent.getReturnData()};
        // An extension may return a Boolean that switches off the standard draw handling; a
        // missing or null first result keeps the default true.
        Boolean useStandardHandling = Boolean.TRUE;  //默认原功能
        List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_BEFORECLOSEDCALLBACK, new Object[]{ErDailyReimburseBotpUpPlugin.class, closedCallBackEvent.getActionId(), Boolean.FALSE, parma});
        if (!result.isEmpty() && result.get(0) != null)
            useStandardHandling = (Boolean) result.get(0);

        // 投影单据选单返回
        if (actionId.equals("er_apply_draw") && useStandardHandling) {
            Map<String, ListSelectedRowCollection> returnData = (Map<String, ListSelectedRowCollection>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                List<DynamicObject> dataEntitysDyn = new ArrayList<>();
                List<ConvertOperationResult> convertResults = new ArrayList<>(10);
                // The shared recorder starts as (false, empty DrawArgs); draw can record a failure
                // in it while processing any of the entries.
                Recorder<Pair<Boolean, DrawArgs>> existFail = new Recorder<>(new Pair<>(false, new DrawArgs()));
                // Each map entry carries the rows the user selected from one source entity.
                for (Map.Entry<String, ListSelectedRowCollection> bill : returnData.entrySet()) {
                    List<DynamicObject> drawResult = impl.draw(bill, convertResults, existFail);
                    dataEntitysDyn.addAll(drawResult);
                }
                // The conversion report is shown when any draw failed, yet the rows that did
                // convert are still painted below.
                if (existFail.getRecord().getKey()) {
                    ErEnhancedConvertReportUtil.showEnhancedConvertReport(convertResults, existFail.getRecord().getValue(), this.getView());
                }
                if (!dataEntitysDyn.isEmpty()) {
                    impl.paint(dataEntitysDyn);
                }

                // The withholding panel is refreshed and expanded only when the form has that
                // entry and it holds rows.
                if (this.getModel().getProperty("withholdingentry") != null && this.getModel().getEntryRowCount("withholdingentry") > 0) {
                    this.getView().updateView("withholdingentry");
                    AdvContainer whadvconap = this.getView().getControl("whadvconap");
                    if(whadvconap != null){
                        whadvconap.setCollapse(false);
                    }
                }
            }
            // Runs even when the picker returned nothing, so the expense grid is refreshed and the
            // client-side refreshFee:-1 callback is queued in both cases.
            this.getView().updateView("expenseentryentity");
            this.getView().addClientCallBack("refreshFee:" + String.valueOf(-1));
            if (this.getModel().getProperty("writeoffmoney") != null && this.getModel().getDataEntity(true).getDynamicObjectCollection("writeoffmoney").size() > 0) {
                AdvContainer advContainer = this.getView().getControl("advconap");
                advContainer.setCollapse(false);
            }

        }
        if (this.getFormId().equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // A cancelled or empty picker result returns at once, which also skips the monthly
            // refresh below and the closing extension hook.
            if (returnData == null || returnData.size() == 0) return;
            List<DynamicObject> pickedRows = (List<DynamicObject>) returnData.get("entryentity");
            Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
            companyId = companyId == null ? 0L : companyId;
            // Collects the id of each returned row; these ids are what the unreimbursed-order
            // query is keyed on.
            Set<Long> orderIds = pickedRows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            // A missing company is sent as 0 rather than null.
            List<DynamicObject> orders = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByOrderId(orderIds,companyId,false);
            if (orders.size() == 0) {
                log.info("未报销订单数为0return---------");
                return;
            }

            IFormView view = this.getView();
            IDataModel model = this.getModel();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String formId = view.getFormShowParameter().getFormId();
            // The current expense row is the one beforeItemClick required to be the only
            // selection.
            expenseIndex = model.getEntryCurrentRowIndex("expenseentryentity");
            if (expenseIndex == -1) {
                log.info("未取到当前选中费用明细行index return---------");
                return;
            }
            DynamicObject expenseEntry = dataEntity.getDynamicObjectCollection("expenseentryentity").get(expenseIndex);

            DynamicObjectCollection orderEntries = dataEntity.getDynamicObjectCollection("orderentry");



            // 初始化订单信息分录
            DailyReimCreateOrderEntrysUtil.initOrderEntrys(dataEntity, expenseEntry, orderEntries, orders, true, null, null, formId, null);
        }


        // Runs after every callback, whatever the action id, when the form has order rows.
        IDataModel model = this.getModel();
        if (model.getProperty("orderentry") != null && model.getEntryRowCount("orderentry") > 0) {
            IFormView view = this.getView();
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject expenseEntry : expenseEntrys) {
                // Only expense rows flagged isexistmonthly have their ordernum rebuilt, from the
                // orderentry rows tied to their id.
                if (!expenseEntry.getBoolean("isexistmonthly")) continue;
                String odernumStr = DailyReimCreateOrderEntrysUtil.getAllOrderNumStr(model.getEntryEntity("orderentry"), expenseEntry.getLong("id"));
                expenseEntry.set("ordernum", odernumStr);
            }

            BigDecimal monthsettleamount = dataEntity.getBigDecimal("monthsettleamount");
            // Setting 0 and then the original value makes the model register a change, so
            // dependent change handling runs even though the final amount is the same.
            model.setValue("monthsettleamount", 0);
            model.setValue("monthsettleamount", monthsettleamount);
            view.updateView("orderentry");
            view.updateView("expenseentryentity");
            int entryRowCount = model.getEntryRowCount("orderentry");
            AdvContainer advContainer = this.getView().getControl("order_advconap");
            EntryGrid entryGrid = this.getControl("expenseentryentity");
            if (entryRowCount > 0) {
                if(advContainer != null) advContainer.setCollapse(false);
                // 重新选中当前费用明细行
                if(null!=entryGrid && expenseIndex>=0){
                    entryGrid.selectRows(new int[]{expenseIndex}, expenseIndex);
                }
            }
        }


        // The closing extension hook gets the same parameters as the opening one.
        ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_AFTERCLOSEDCALLBACK, new Object[]{ErDailyReimburseBotpUpPlugin.class, closedCallBackEvent.getActionId(), Boolean.FALSE, parma});
    }

    /**
     * 获取费用明细当前选中的行号
     *
     * @return
     */
    protected int[] getAssetSelectedRows() {
        EntryGrid entryGrid =  this.getView().getControl("expenseentryentity");
        return entryGrid.getSelectRows();
    }

    /**
     * 获取核销分录中已引入的单据
     *
     * @return
     */
    protected Map<Long, List<Long>> getFilterBill() {
        // Same grouping as getExistPks but over writeoffmoney, keyed by sourcebillid with
        // sourceentryid values; an empty entry gives an empty map.
        Map<Long, List<Long>> result = new HashMap<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("writeoffmoney");
        if (entryEntity != null && entryEntity.size() >= 1) {
            for (DynamicObject row : entryEntity) {
                long sourcebillid = row.getLong("sourcebillid");
                List<Long> entryIds = result.get(sourcebillid);
                if (entryIds == null) {
                    entryIds = new ArrayList<>();
                    result.put(sourcebillid, entryIds);
                }
                entryIds.add(row.getLong("sourceentryid"));
            }

            return result;
        } else {
            return result;
        }
    }

    /**
     * 更新费用明细和预提分录视图
     */
    protected void updateEntriesView() {
        this.getView().updateView("expenseentryentity");
        this.getView().updateView("withholdingentry");
        int entryRowCount = this.getModel().getEntryRowCount("withholdingentry");
        AdvContainer whadvconap = this.getView().getControl("whadvconap");
        // The withholding panel is expanded only when that entry holds rows and the panel control
        // exists.
        if (entryRowCount > 0) {
            if (whadvconap != null) {
                whadvconap.setCollapse(false);
            }
        }
    }

    protected String getOperateKey() {
        // Default operation key; subclasses may override it.
        return "newaccentry";
    }

    protected void recalculateAmount() {
        IDataModel dataModel = this.getModel();
        boolean modify = true;
        if (modify) {
            DynamicObjectCollection expense = dataModel.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
            // Only runs when there is at least one expense row, since it reads and writes row 0.
            if (expense != null && expense.size() > 0) {
                BigDecimal approveCurrAmountOld = (BigDecimal) dataModel.getValue("expeapprovecurramount", 0);
                // The zero is written inside beginInit/endInit so it fires no change events;
                // restoring the old value afterwards then counts as a real change. For example,
                // 300 becomes 0 silently and then back to 300, which is seen as a change from 0 to
                // 300 and refreshes totals.
                dataModel.beginInit();
                dataModel.setValue("expeapprovecurramount", 0, 0);
                dataModel.endInit();
                dataModel.setValue("expeapprovecurramount", approveCurrAmountOld, 0);
            }
        }

        // Refreshes the two panels whose figures depend on the recomputed amounts.
        IBillView billView = (IBillView) this.getView();
        billView.updateView("advconap");
        billView.updateView("advconap21");

    }

    protected String getRuleId(String entityName) {
        // Loan bills get one conversion rule id and every other entity gets the other.
        if ("er_dailyloanbill".equals(entityName)) {
            return "508550209765139456";
        } else {
            return "509107801872743424";
        }
    }

    protected boolean getWriteType() {
        // Missing cache entries compare unequal, so the result is then false.
        return WriteOffTypeEnum.CURR_WO.getValue().equals(this.getPageCache().get("writeOffType"));
    }

    /**
     *
     * @return 承担公司id
     */
    protected Long getCostCompany() {
        // Returns 0 rather than null when the field is empty; getCompany and getDept follow the
        // same rule, and those zeros flow straight into the query filters.
        DynamicObject costCompany = (DynamicObject) this.getModel().getValue("costcompany");
        return costCompany == null ? 0L : costCompany.getLong("id");
    }

    /**
     *
     * @return 申请人所属公司id
     */
    protected Long getCompany() {
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        return company == null ? 0L : company.getLong("id");
    }

    /**
     *
     * @return 申请人所属部门id
     */
    protected Long getDept() {
        DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
        return dept == null ? 0L : dept.getLong("id");
    }

    /**
     *
     * @return 申请人id
     */
    protected Object getApplier() {
        DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
        // Unlike the id getters above, this returns null when no applier is set.
        return applier == null ? null : applier.getPkValue();
    }

    protected String getDetailType() {
        // Default is an empty detail type; subclasses may override it.
        return "";
    }

    protected DynamicObject mergeResult(List<DynamicObject> dataEntitysDyn) {
        // The caller must pass a non-empty list: the first entity is the merge target and is
        // returned after being changed in place.
        DynamicObject result = dataEntitysDyn.get(0);

        // 核销明细分录
        Set<String> existingKeys = new HashSet<>();
        DynamicObjectCollection clearLoanEntry = result.getDynamicObjectCollection("writeoffmoney");
        // The key is sourceentryid and sourcebillid concatenated; entry "5" of bill "100" gives
        // "5100".
        for (DynamicObject clearRow : clearLoanEntry) {
            existingKeys.add(clearRow.getString("sourceentryid") + clearRow.getString("sourcebillid"));
        }
        for (int i = 1; i < dataEntitysDyn.size(); i++) {
            DynamicObject temp = dataEntitysDyn.get(i);
            DynamicObjectCollection tempClearLoanEntry = temp.getDynamicObjectCollection("writeoffmoney");
            for (DynamicObject tempClearRow : tempClearLoanEntry) {
                String conStr = tempClearRow.getString("sourceentryid") + tempClearRow.getString("sourcebillid");
                // Rows from the later entities are appended only when their key is absent from the
                // first entity's write-off rows; the key set is built once from the first entity.
                if (!existingKeys.contains(conStr)) {
                    clearLoanEntry.add(tempClearRow);
                }
            }
        }

        return result;
    }

    /**
     * 返回删除操作标识
     *
     * @return
     */
    protected String getDelelteOperateKey() {
        // Default delete operation key; subclasses may override it.
        return "deleteaccentry";
    }



    /**
     * 点击超链接打开关联的源单
     *
     * @param hyperLinkClickEvent
     */
    public void hyperLinkClick(final HyperLinkClickEvent hyperLinkClickEvent) {
        String openBillId = null;
        String openBillType = null;
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // loanbillnov1 reads the write-off row's source, applybillno the application row's source,
        // and withholdingbillno the withholding row's source, each at the clicked row.
        if ("loanbillnov1".equals(hyperLinkClickEvent.getFieldName())) {
            openBillId = (String) this.getModel().getValue("sourcebillid", rowIndex);
            openBillType = (String) this.getModel().getValue("srcbilltype", rowIndex);
        } else if ("applybillno".equals(hyperLinkClickEvent.getFieldName())) {
            openBillId = (String) this.getModel().getValue("sourceapplybillid", rowIndex);
            Object value = this.getModel().getValue("sourceapplybilltype", rowIndex);
            if (value != null && kd.bos.dataentity.utils.StringUtils.isNotBlank(value.toString())) {
                openBillType = value.toString();
            }
        } else if ("withholdingbillno".equals(hyperLinkClickEvent.getFieldName())) {
            // The withholding source id is held as Long and turned into text for the shared open
            // call.
            openBillId = Long.toString((Long) this.getModel().getValue("whsrcbillid", rowIndex));
            openBillType = (String) this.getModel().getValue("whsrcbilltype", rowIndex);
        }
        // When the row holds no bill type, it is looked up from the id.
        if (openBillId != null && !openBillId.isEmpty() && kd.bos.dataentity.utils.StringUtils.isEmpty(openBillType)) {
            openBillType = this.getOpenBillType(openBillId);
        }
        // The linked bill opens only when a bill type could be resolved; otherwise the click does
        // nothing.
        if (openBillType != null && !openBillType.isEmpty()) {
            this.openLinkedForm(openBillId, openBillType);
            return;
        }
    }

    /**
     * 承担公司变更后，按系统参数清空核销分录中引入的借款单、预付单行。
     * @param e
     */
    public void propertyChanged(PropertyChangedArgs e) {

        String propName = e.getProperty().getName();
        // Only costcompany changes are handled here; every other property is ignored.
        switch (propName) {
            case "costcompany":
                clearLoanEntry();
                break;
            default:
                break;
        }
    }

    /**
     * 按借款单引用范围和对公报销引单范围参数，删除核销分录中对应来源单据类型的行。
     */
    private void clearLoanEntry() {
        // Both parameters are read for the company from getCompany, the applicant's company, not
        // for the changed cost company.
        Long companyId = getCompany();
        String loaRangeType = SystemParamterUtil.getLoanDrawRange(companyId);
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("writeoffmoney");
        // Loan range "1" removes rows sourced from daily loan bills and trip request bills.
        if (kd.bos.dataentity.utils.StringUtils.equals(loaRangeType, "1")) {
            RefObject<int[]> refObject = getIndexs(collection, Arrays.asList("er_dailyloanbill", "er_tripreqbill"));
            if (refObject.getValue() != null && refObject.getValue().length > 0) {
                this.getModel().deleteEntryRows("writeoffmoney", refObject.getValue());
            }
        }

        String publicupbillrange = SystemParamterUtil.getPublicupbillrange(companyId);
        // Public-reimbursement ranges "1" and "4" remove rows sourced from prepayment bills.
        if ("1".equals(publicupbillrange) || "4".equals(publicupbillrange)) {
            RefObject<int[]> refObject = getIndexs(collection, Collections.singletonList("er_prepaybill"));
            if (refObject.getValue() != null && refObject.getValue().length > 0) {
                this.getModel().deleteEntryRows("writeoffmoney", refObject.getValue());
            }
        }
    }

    /**
     * Gives the ascending positions of rows whose srcbilltype is in the list; for types [loan,
     * prepay, loan] and list [loan] it gives [0,2]. With no match the value stays null, which is
     * why callers check for null.
     */
    private RefObject<int[]> getIndexs(DynamicObjectCollection collection, List list) {
        RefObject<int[]> refObject = new RefObject<>();
        List<Integer> matchedIndexes = new ArrayList<>(5);
        int index;

        for (int i = 0; i < collection.size(); i++) {
            if (list.contains(collection.get(i).get("srcbilltype"))) {
                matchedIndexes.add(i);
            }
        }

        if (matchedIndexes.size() > 0) {
            int[] indexes = new int[matchedIndexes.size()];
            index = 0;
            for (Integer i : matchedIndexes) {
                indexes[index++] = i;
            }
            refObject.setValue(indexes);
        }
        return refObject;
    }

}
