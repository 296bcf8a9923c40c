/*
 * Lets a travel reimbursement bill pull in travel orders through a modal picker form and turns the
 * picked orders into expense rows. A toolbar item or a button named chooseorder opens the picker
 * with the bill's current context: orders already on the bill, applier, creator, travelers, the
 * linked request bills and, on the card-grid layout, the selected row and its operation types.
 * When the picker closes, the returned orders are checked again to drop any already reimbursed,
 * then written into the current trip row by one of two paths, standard or card grid, before
 * amounts and views are refreshed. afterBindData and afterDoOperation show or hide the choose
 * buttons from company parameters and bill status.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dailybiz.CardGridReimCreateOrderEntrysUtil;
import kd.fi.er.business.trip.dailybiz.TripBusinessRelatDailyBusinessUtil;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单选择差旅订单
 */
public class TripReimBillUpOrdersPlugin extends AbstractBillPlugIn {

    private static Log logger = LogFactory.getLog(TripReimBillUpOrdersPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same key is registered both as a toolbar item and as a plain control, so a
        // chooseorder item on trip2advtoolbar and a standalone chooseorder button both reach
        // openChooseOrder, through itemClick and click respectively.
        this.addItemClickListeners(new String[]{"trip2advtoolbar"});
        this.addClickListeners("chooseorder");
    }

    /**
     * itemClick,选择订单
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("chooseorder".equals(key)) {
            openChooseOrder();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the card-grid layout needs a single selected detail row, because its picker and
        // closedCallBack write into that row; the standard bill opens the picker with no selection
        // check.
        if ("chooseorder".equals(key) && getModel().getDataEntityType().getName().equals("er_tripreimburse_cardgrid")) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // A null selection or more than one selected row cancels the click, so click and
            // openChooseOrder never run; for example, selecting rows 0 and 2 shows the message and
            // stops.
            if (selectRows == null || selectRows.length > 1) {
                evt.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请选择一行明细。",
                        "ER-W-768766", "fi-er-formplugin"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("chooseorder".equals(key)) {
            openChooseOrder();
        }
    }

    /**
     * 打开选择订单页面
     */
    protected void openChooseOrder() {
        // The picker is opened with the id from getFormId, which subclasses may override, and the
        // same id becomes the close callback's action id, which closedCallBack compares against to
        // recognise its own result.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(this.getFormId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));
        Map<String, Object> customParam = showParameter.getCustomParams();
        // Order numbers already on the bill are passed so the picker can tell which orders are
        // already used; see getEntryOrderNums for where they are read.
        customParam.put("existOrderNums", this.getExistOrderNums());
        customParam.put("formId", this.getView().getEntityId());
        customParam.put("applier", ErCommonUtils.getPk(this.getModel().getValue("applier")));
        customParam.put("creator", ErCommonUtils.getPk(this.getModel().getValue("creator")));
        customParam.put("tripUsers", this.getTripUsers());
        // The company-level onlychoosetriporder parameter controls whether the write-off request
        // bill ids are sent as reqbillIds; getReqbillIds returns an empty set unless the value is
        // "1".
        Object onlyChooseTripOrder = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(this.getModel().getValue("company")), "onlychoosetriporder");
        customParam.put("reqbillIds", this.getReqbillIds(onlyChooseTripOrder));
        // relateReqBillIds is always computed as if the parameter were "1", so the picker always
        // receives the linked request bill ids, whatever the parameter says.
        customParam.put("relateReqBillIds", getReqbillIds("1"));
        customParam.put("onlychoosetriporder", onlyChooseTripOrder);
        customParam.put("companyId", ErCommonUtils.getPk(this.getModel().getValue("company")));
        // Card-grid bills also pass the operation types of the selected detail row and the
        // selected row indexes, letting the picker narrow orders to that row.
        if (this.getView().getModel().getDataEntityType().getName().equals("er_tripreimburse_cardgrid")) {
            customParam.put("operationTypes", this.getOperationTypes());
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] entryRows = entryGrid.getSelectRows();
            customParam.put("selectRows", entryRows);
        }
        logger.info("Line 99 customParam{}", customParam);
        this.getView().showForm(showParameter);
    }

    /**
     * Finds the operation types the selected card-grid detail row stands for: a row without an
     * expense item takes the types of the first order named in its ordernums_tag, and a row with
     * an expense item takes the digits 1 to 8 found in the item's operationtype text; null means
     * no filter is sent.
     */
    private Set<String> getOperationTypes() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        EntryGrid tripGrid = this.getView().getControl("tripentry");
        int[] entryRows = entryGrid.getSelectRows();
        int[] tripRows = tripGrid.getSelectRows();
        // An empty detail selection returns null before any row is read; the trip grid selection
        // is then read at index 0, or the current trip row, whose details the grid shows, when no
        // trip row is selected.
        if (entryRows.length == 0) {
            return null;
        }
        int entryIndex = entryRows[0];
        int tripIndex = tripRows.length > 0 ? tripRows[0] : getModel().getEntryCurrentRowIndex("tripentry");
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject entry = dataEntity.getDynamicObjectCollection("tripentry").get(tripIndex)
                .getDynamicObjectCollection("entryentity")
                .get(entryIndex);
        // The row is read from the full data entity so the nested entryentity under the chosen
        // trip row can be reached by both indexes.
        Set<String> operationtypes = new HashSet<>(10);
        if (null == entry.get("expenseitem")) {
            String ordernumsTag = entry.getString("ordernums_tag");
            if (null == ordernumsTag || ordernumsTag.trim().isEmpty()) {
                return null;
            }
            // Only the first number of a comma-separated tag is used; for a tag "A1,B2" the
            // orderentry rows whose ordernumber equals "A1" give the types.
            String ordernum = ordernumsTag.split(",")[0];
            DynamicObjectCollection orderentry = dataEntity.getDynamicObjectCollection("orderentry");
            for (DynamicObject order : orderentry) {
                if (order.getString("ordernumber").equals(ordernum)) {
                    operationtypes.add(order.getString("operationtype"));
                }
            }
            return operationtypes;
        } else {
            DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
            if (null == expenseitem.get("operationtype") || expenseitem.getString("operationtype").trim().isEmpty()) {
                return null;
            }
            String operationtype = expenseitem.getString("operationtype");
            // Each digit from 1 to 8 is tested with contains, so an operationtype of "1,3" yields
            // {"1","3"}, and "12" would yield {"1","2"}.
            for (int i = 1; i < 9; i++) {
                if (operationtype.contains(i + "")) {
                    operationtypes.add(i + "");
                }
            }
            return operationtypes;
        }
    }

    /**
     * 选择订单的表单标识
     */
    protected String getFormId() {
        // Form id of the picker, also used as the callback action id; overriding it changes both
        // together.
        return "er_travel_up_order";
    }

    /**
     * closedCallBack:关闭回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //选择订单页面关闭回调
        if (this.getFormId().equals(closedCallBackEvent.getActionId())) {
            // 获取选择订单结果
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // A cancelled or empty picker close returns here with no change to the bill.
            if (returnData == null || returnData.size() == 0) {
                return;
            }
            List<DynamicObject> pickedRows = (List<DynamicObject>) returnData.get("entryentity");
            Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
            // A missing company is passed as 0 so the query and parameter lookups receive a
            // non-null id.
            companyId = companyId == null ? 0L : companyId;
            //过滤已报销的订单（订单有可能在选择界面弹出后订单被使用）
            Set<Long> orderIds = pickedRows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            List<DynamicObject> orders = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByOrderId(orderIds, companyId, true);
            if (orders.size() == 0) {
                return;
            }
            String formId = getView().getFormShowParameter().getFormId();
            // The form id of the shown form, not the entity name, chooses between the standard
            // path and the card-grid path below; exactly one of them runs.
            if (!ErEntityTypeUtils.isCardGridTripReimburseBill(formId)) {
                boolean isShowInvoiceEntry = SystemParamterUtil.getIsShowInvoiceEntry(companyId);
                // Distinct traveler ids of all remaining orders are collected so initOrderEntrys
                // can match orders to the trip row's travelers.
                Set<Long> travelerIdSet = new HashSet<>(4);
                orders.stream().forEach(tripOrder -> {
                    Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(tripOrder);
                    travelerIdSet.add(sourcetravelerId);
                });
                DynamicObject dynamicObject = this.getModel().getDataEntity(true);
                int tripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
                int entryIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject tripentry = dynamicObject.getDynamicObjectCollection("tripentry").get(tripIndex);
                // Order rows are built into the current trip row of the full data entity;
                // updateCache then brings the model's cache in line with the entity changed
                // directly rather than through setValue.
                TripReimCreateOrderEntrysUtil.initOrderEntrys(dynamicObject, tripentry, travelerIdSet, orders, isShowInvoiceEntry, true, null, null, formId, null);
                this.getModel().updateCache();
                //按结算方式排序明细
                DynamicObjectCollection collection = tripentry.getDynamicObjectCollection("entryentity");
                // Reorders the trip row's details by settlement type and renumbers seq before the
                // row sequence is refreshed for that trip row.
                sortEntryEntity(orders, entryIndex, collection);
                //刷新分录序号
                CoreBaseBillServiceHelper.refreshEntryRowSeq(this.getModel(), false, tripIndex);

                for (int i = 0; i < collection.size(); i++) {
                    DynamicObject entry = collection.get(i);
                    //引用差旅单的出差人明细带出
                    if (entry.getBoolean("pulltravelorder")) {
                        Object val = this.getModel().getValue("trip2travelers", i, tripIndex);
                        // A row with no travelers has nothing to re-apply and is skipped.
                        if (val == null || ((DynamicObjectCollection) val).size() == 0) {
                            continue;
                        }
                        Object[] olds = ((DynamicObjectCollection) val).stream().map(e -> e.get("fbasedataid_id"))
                                .collect(Collectors.toList()).toArray(new Object[]{});
                        Object[] placeholder = new Object[]{1};
                        // A failure while writing the placeholder is only logged; the original
                        // travelers are still written back afterwards.
                        try {
                            this.getModel().beginInit();
                            this.getModel().setValue("trip2travelers", placeholder, i, tripIndex);
                            this.getModel().endInit();
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                        this.getModel().setValue("trip2travelers", olds, i, tripIndex);
                    }
                }

                //更新费用项目分录汇总信息
                AmountChangeUtil.updateTripEntryTitleAmountLabel(getView(), getModel());
                //更新明细标题上的费用金额币别、本位币金额、申请金额
                AmountChangeUtil.updateTripEntryAndHeadAmount(getView(), getModel(), tripIndex);
                //更新发票币别
                DynamicObjectCollection entries = this.getModel().getEntryEntity("invoiceentry");
                DynamicObject dataEntity = getView().getModel().getDataEntity();
                // Only invoice rows without a positive exchange rate are touched; a rate of 0 or
                // null means the invoice currency must be set again so its rate can be derived.
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject invoice = entries.get(i);
                    BigDecimal rate = invoice.getBigDecimal("invexchangerate");
                    if (null != rate && BigDecimal.ZERO.compareTo(rate) < 0) {
                        continue;
                    }
                    Object oldValue = this.getModel().getValue("invoicecurrency", i);
                    // An empty invoice currency gets the bill-level invoice currency; an existing
                    // one is cleared and then restored inside beginInit/endInit, so the row ends
                    // with its old currency.
                    if(null == oldValue) {
                        Long invoiceEntryCurrency = KingdeeInvoiceCloudConfig.getInvoiceCurrency(dataEntity);
                        this.getModel().setValue("invoicecurrency", invoiceEntryCurrency, i);
                    }else {
                        this.getModel().setValue("invoicecurrency", null, i);
                        this.getModel().beginInit();
                        this.getModel().setValue("invoicecurrency", oldValue, i);
                        this.getModel().endInit();
                    }
                    
                }

                // Views are refreshed last, after all model writes, so the detail grid, invoice
                // grid and offset amount show the final values.
                this.getView().updateView("entryentity");
                this.getView().updateView("invoiceentry");
                this.getView().updateView("invoiceoffsetamount");
            }

            if (ErEntityTypeUtils.isCardGridTripReimburseBill(formId)) {
                DynamicObject dynamicObject = this.getModel().getDataEntity(true);
                int tripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
                DynamicObject tripentry = dynamicObject.getDynamicObjectCollection("tripentry").get(tripIndex);
                DynamicObject entryentity = null;
                EntryGrid entryGrid = this.getView().getControl("entryentity");
                int[] entryRows = entryGrid.getSelectRows();
                int entryIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObjectCollection orderEntry = dynamicObject.getDynamicObjectCollection("orderentry");
                // Orders are grouped by currency and then by operation type, and each group fills
                // one detail row; orders with a null currency or operation type fall out of the
                // grouping and are not written.
                Map<String, List<DynamicObject>> currencyOrderMap = orders.stream().filter(v -> null != v.get("currency")).collect(Collectors.groupingBy(v -> v.getString("currency"), Collectors.mapping(v -> v, Collectors.toList())));
                for (List<DynamicObject> currencyOrders : currencyOrderMap.values()) {
                    Map<String, List<DynamicObject>> operationtypeOrderMap = currencyOrders.stream().filter(v -> null != v.get("operationtype")).collect(Collectors.groupingBy(v -> v.getString("operationtype"), Collectors.mapping(v -> v, Collectors.toList())));
                    for (List<DynamicObject> orderList : operationtypeOrderMap.values()) {
                        // With no selected detail row each group appends a new row; for example
                        // two CNY orders of type "1" and one USD order of type "2" give two groups
                        // and two new rows.
                        if (entryRows.length == 0) {
                            entryIndex = tripentry.getDynamicObjectCollection("entryentity").size();
                            entryentity = tripentry.getDynamicObjectCollection("entryentity").addNew();
                        } else {
                            // With a selected row, every group is written into that same current
                            // row, so several groups all target one row.
                            entryentity = tripentry.getDynamicObjectCollection("entryentity").get(entryIndex);
                        }
                        CardGridReimCreateOrderEntrysUtil.initOrderEntrys(dynamicObject, tripentry, entryentity, orderEntry,
                                orderList, true, null, null);
                    }
                }
                // After all groups are written, the detail order is adjusted, then detail and head
                // amounts are recomputed in that order, since head amounts sum the trip rows.
                TripReimCreateOrderEntrysUtil.adjuestExpenseDetailOrder(tripentry.getDynamicObjectCollection("entryentity"));
                // The card-grid path also edits the data entity directly, so the cache is
                // synchronised before the amounts are set and the views listed below are redrawn.
                this.getModel().updateCache();
                //更新明细金额
                //更新表头金额
                // The trip amounts are set through the model, so their change rules total the head's
                // amount and approved amount and refresh the encash amount, as after any detail change.
                AmountChangeUtil.updateTripEntryAmount(this.getModel(), tripIndex);
                //刷新
                IFormView view = getView();
                view.updateView("entryentity");
                view.updateView("tripentry");
                view.updateView("orderentry");
                view.updateView("amount");
                view.updateView("approveamount");
                view.updateView("monthsettleamount");
                view.updateView("totaloffsetamount");
            }
        }
    }

    /**
     * Puts settlement type "2" rows first, ordered among themselves by orderformid, then the other
     * rows by settlement type text, with blank types treated as "1"; for types "3", "", "2" the
     * result is "2", "" (as "1"), "3".
     */
    private void sortEntryEntity(List<DynamicObject> orders, int entryIndex, DynamicObjectCollection collection) {
        collection.sort((a, b) -> {
            String aSettlement = StringUtils.defaultIfBlank(a.getString("settlementtype"), "1");
            String bSettlement = StringUtils.defaultIfBlank(b.getString("settlementtype"), "1");

            if (StringUtils.equalsIgnoreCase(aSettlement, bSettlement)
                    && StringUtils.equalsIgnoreCase(aSettlement, "2")) {
                String aOrderFormId = StringUtils.defaultIfBlank(a.getString("orderformid"), "");
                String bOrderFormId = StringUtils.defaultIfBlank(b.getString("orderformid"), "");
                return aOrderFormId.compareTo(bOrderFormId);
            } else if (aSettlement.equalsIgnoreCase("2")) {
                return -1;
            } else if (bSettlement.equalsIgnoreCase("2")) {
                return 1;
            } else {
                return aSettlement.compareTo(bSettlement);
            }
        });
        // seq is rewritten 1..n to match the new order, since sort only moves the rows.
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject entry = collection.get(i);
            entry.set("seq", i + 1);
        }
    }

    protected Set<String> getExistOrderNums() {
        // A Set is used so an order number appearing on several rows is sent once.
        Set<String> ordernums = new HashSet<>(12);
        getEntryOrderNums(getView(), ordernums);
        return ordernums;
    }

    /**
     * 获取可选的出行人
     */
    private List<Long> getTripUsers() {
        // Returns the people whose orders may be chosen: nobody when there is no trip row, the
        // applier alone for billkind "1", otherwise the travelers of the current trip row.
        DynamicObjectCollection tripEntryCollction = getModel().getDataEntity(true)
                .getDynamicObjectCollection("tripentry");

        if (tripEntryCollction == null || tripEntryCollction.size() == 0) {
            return new ArrayList<>();
        } else {
            if ("1".equals(getModel().getValue("billkind"))) {
                // 个人
                List<Long> list = new ArrayList<>(1);
                // A null applier leaves the list empty rather than holding a null id.
                Long applierId = ErCommonUtils.getPk(getModel().getValue("applier"));
                if (applierId != null) {
                    list.add(applierId);
                }
                return list;
            }
            DynamicObject tripEntry = tripEntryCollction
                    .get(getModel().getEntryCurrentRowIndex("tripentry"));
            DynamicObjectCollection travels = tripEntry.getDynamicObjectCollection("travelers");
            // Each traveler's id is taken from fbasedataid_id on the multi-select rows of the
            // current trip row.
            if (travels != null) {
                return travels.stream().map(e -> ErCommonUtils.getPk(e.get("fbasedataid_id")))
                        .collect(Collectors.toList());
            } else {
                return new ArrayList<>();
            }

        }

    }

    /**
     * 获取已选的费用申请单IDs
     */
    protected Set<Long> getReqbillIds(Object value) {
        Set<Long> reqbillIds = new HashSet<>(2);
        // Ids are gathered only when value is "1", from the source bill id of every link row under
        // each writeoffapply entry; any other value, including null, gives an empty set.
        if ("1".equals(value)) {
            getModel().getEntryEntity("writeoffapply").forEach(
                    e -> e.getDynamicObjectCollection("writeoffapply_lk")
                            .forEach(m -> reqbillIds.add(m.getLong("writeoffapply_lk_sbillid")))
            );
        }

        return reqbillIds;
    }

    /**
     * 获取分录上以选的订单
     */
    protected void getEntryOrderNums(IFormView view, Set<String> ordernums) {
        // Used order numbers come from different places by layout: er_tripreimbursebill keeps them
        // in ordernum on each trip row's details, while other layouts keep them in ordernumber on
        // orderentry.
        if (view.getModel().getDataEntityType().getName().equals("er_tripreimbursebill")) {
            DynamicObjectCollection tripEntryCollction = view.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("tripentry");

            tripEntryCollction.stream().forEach(m -> m.getDynamicObjectCollection("entryentity")
                    .stream().forEach(n -> {
                        // Blank numbers are skipped so an empty string never counts as a used
                        // order.
                        if (org.apache.commons.lang.StringUtils.isNotBlank(n.getString("ordernum"))) {
                            ordernums.add(n.getString("ordernum"));
                        }
                    }));
        } else {
            DynamicObjectCollection orderentry = view.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("orderentry");
            orderentry.stream().forEach(m -> {
                if (org.apache.commons.lang.StringUtils.isNotBlank(m.getString("ordernumber"))) {
                    ordernums.add(m.getString("ordernumber"));
                }
            });
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 功能控制
        int ordertripreimburse = SystemParamterUtil.getcheckparamDefaute(ErCommonUtils.getPk(getModel().getValue("company")), "ordertripreimburse");
        int carordertripreimburse = SystemParamterUtil.getcheckparamDefaute(ErCommonUtils.getPk(getModel().getValue("company")), "carordertripreimburse");
        int mealOrderTripReimburse = SystemParamterUtil.getcheckparamDefaute(ErCommonUtils.getPk(getModel().getValue("company")), "mealordertripreimburse");

        getView().getFormShowParameter().getAppId();

        int showpullorder = 0;
        // showpullorder becomes 2 when ordertripreimburse or carordertripreimburse is on and the
        // bill is viewed in the shared service centre or from wf_approvalpage_bac;
        // mealordertripreimburse alone never gives 2.
        if ((ordertripreimburse == 1 || carordertripreimburse == 1)
                && (CommonServiceHelper.isSSC(getView()) || "wf_approvalpage_bac".equals(getView().getFormShowParameter().getParentFormId()))) {
            ErCommonUtils.setValueWithoutDBField(getModel(), "showpullorder", 2);
            showpullorder = 2;
        } else if (ordertripreimburse == 1 || carordertripreimburse == 1 || mealOrderTripReimburse == 1) {
            ErCommonUtils.setValueWithoutDBField(getModel(), "showpullorder", 1);
            showpullorder = 1;
        }
        // 不显示或者单据不在编辑状态不能修改差旅拉单选框
        if ((showpullorder == 1 && !Arrays.asList(new String[]{"A", "D"}).contains(getModel().getValue("billstatus")))
                || showpullorder == 0) {
            // Value 0 always hides the three choose controls; value 1 hides them unless billstatus
            // is A or D; value 2 never hides them here.
            this.getView().setVisible(false, new String[]{"chooseorder", "btn_chooseorder", "detailchooseorder"});

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation leaves visibility as it was; a null result is treated as success.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        } else {
            // After a successful operation, a bill back in status A or D shows the two choose
            // buttons again, while a successful submit hides them; detailchooseorder is not
            // changed here.
            if (Arrays.asList(new String[]{"A", "D"}).contains(getModel().getValue("billstatus"))) {
                this.getView().setVisible(true, new String[]{"chooseorder", "btn_chooseorder"});
            } else if ("submit".equals(afterDoOperationEventArgs.getOperateKey())) {
                this.getView().setVisible(false, new String[]{"chooseorder", "btn_chooseorder"});
            }
        }
    }
}
