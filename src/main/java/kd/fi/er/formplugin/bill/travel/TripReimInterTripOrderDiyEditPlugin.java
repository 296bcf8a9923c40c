/*
 * Lets a user edit one trip's expense details in a mobile child view of a parent reimbursement
 * bill. Picking orders and deleting rows are both mirrored into the parent bill. Clicking
 * chooseorder opens a modal order picker, with parameters drawn from both views. Its close
 * callback pulls the chosen orders that are not yet reimbursed and turns each currency and
 * operation-type group into a new detail row in both trip entries. Row deletion runs in two phases
 * that share the per-action ActionLocalCache: beforeDeleteRow gathers the linked order numbers,
 * and afterDeleteRow removes the matching parent order rows. After each change the parent view is
 * refreshed and pushed to the client.
 */
package kd.fi.er.formplugin.bill.travel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.dailybiz.CardGridReimCreateOrderEntrysUtil;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InterTripUtils;
import kd.fi.er.formplugin.util.EntryCopyUtil;

import org.apache.commons.lang.StringUtils;

public class TripReimInterTripOrderDiyEditPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(TripReimInterTripOrderDiyEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click never receives the chooseorder button event, so the
        // picker could not be opened.
        this.addClickListeners(new String[]{"chooseorder"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Any other control key falls through and does nothing.
        switch (key) {
            case "chooseorder":
                openChooseOrder();
                break;
        }
    }

    /**
     * The action id equals the picker's form id, because openChooseOrder uses that id as the
     * callback key. Return data is null when the picker closes without a choice, and then nothing
     * is pulled.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        switch (actionId) {
            case "er_inter_up_mobileorder":
                if (returnData != null) {
                    pullOrder(returnData);
                }
                break;
        }
    }

    /**
     * 行删除事件
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // This runs while the rows still exist, so their primary keys can still be read.
        // afterDeleteRow, later in the same action, could no longer read them.
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        IFormView pView = getView().getParentViewNoPlugin();
        IDataModel pModel = pView.getModel();
        int[] rowIndexs = e.getRowIndexs();
        List<String> deleteOrderNumS = new ArrayList<>(rowIndexs.length);
        Set<Long> detailids = new HashSet<>(16);
        // The order rows belong to the parent bill, and each row points at an expense detail
        // through entryentityid.
        DynamicObjectCollection orderEntrys = pModel.getEntryEntity("orderentry");
        switch (entryName) {
            case "entryentity":
                // Only the selected detail rows are collected. For example, if rows 0 and 2 have
                // ids 11 and 13, every order row whose entryentityid is 11 or 13 contributes its
                // order number.
                for (int rowIndex : rowIndexs) {
                    DynamicObject entryentity = model.getEntryRowEntity(entryName, rowIndex);
                    Long detailid = ErCommonUtils.getPk(entryentity);
                    detailids.add(detailid);
                }
                for (DynamicObject orderEntry : orderEntrys) {
                    if (detailids.contains(orderEntry.getLong("entryentityid"))) {
                        String ordernum = orderEntry.getString("ordernumber");
                        deleteOrderNumS.add(ordernum);
                    }
                }
                // The key is the same string as the DELETE_ENTRYENTITY_ORDERNUMS_MOB constant, and
                // afterDeleteRow reads the list back under it.
                ActionLocalCache.get().put("DELETE_ENTRYENTITY_ORDERNUMS_MOB", deleteOrderNumS);
                break;
            case "tripentry":
                // This view holds a single trip at index 0, so deleting it collects every detail
                // row under that trip. With no trip the method returns before caching anything,
                // and afterDeleteRow then falls back to an empty list.
                DynamicObjectCollection tripentrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
                if (tripentrys.isEmpty()) {
                    return;
                }
                DynamicObject tripentry = tripentrys.get(0);
                DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryentity : entryentitys) {
                    Long detailid = ErCommonUtils.getPk(entryentity);
                    detailids.add(detailid);
                }
                for (DynamicObject orderEntry : orderEntrys) {
                    if (detailids.contains(orderEntry.getLong("entryentityid"))) {
                        String ordernum = orderEntry.getString("ordernumber");
                        deleteOrderNumS.add(ordernum);
                    }
                }
                ActionLocalCache.get().put("DELETE_ENTRYENTITY_ORDERNUMS_MOB", deleteOrderNumS);
                break;
            default:
                break;
        }
    }

    private final static String DELETE_ENTRYENTITY_ORDERNUMS_MOB = "DELETE_ENTRYENTITY_ORDERNUMS_MOB";

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "entryentity":
            case "tripentry":
                IFormView view = getView();
                IFormView pView = view.getParentViewNoPlugin();
                IDataModel pModel = pView.getModel();
                // The empty default covers actions where beforeDeleteRow stored nothing, so no
                // order rows are removed.
                List<String> deleteOrderNumS = (List<String>) ActionLocalCache.get()
                        .getDefaultIfNull("DELETE_ENTRYENTITY_ORDERNUMS_MOB", new ArrayList<>());

                if (deleteOrderNumS.size() > 0) {
                    List<Integer> needDeleteRows = new ArrayList<>();
                    DynamicObjectCollection orderEntries = pModel.getEntryEntity("orderentry");
                    // Rows are matched by order number, so every parent order row that carries a
                    // collected number is removed.
                    for (int i = 0; i < orderEntries.size(); i++) {
                        DynamicObject orderEntry = orderEntries.get(i);
                        String ordernumber = orderEntry.getString("ordernumber");
                        if (deleteOrderNumS.contains(ordernumber)) {
                            needDeleteRows.add(i);
                        }
                    }
                    // All indexes are gathered first and then deleted in a single call, so no
                    // deletion shifts the positions of rows still waiting to be removed.
                    pModel.deleteEntryRows("orderentry", needDeleteRows.stream().mapToInt(Integer::intValue).toArray());
                }

                // 更新月结金额
                BigDecimal monthSettleAmount = AmountUtils.getEntryAmount(pModel.getEntryEntity("orderentry"), "accordertotalamount");
                pModel.setValue("monthsettleamount", monthSettleAmount);
                InterTripUtils.refreshOrderLabel(pView, pModel);
                pView.updateView("orderentry");
                // This sends the parent view's pending updates out with this view's response, so
                // the refreshed order entry and label reach the client.
                view.sendFormAction(pView);
                break;
            default:
                break;
        }
    }

    /**
     * 选单
     */
    protected void openChooseOrder() {
        // The picker receives the parent's existing order numbers, the applier, creator and
        // travellers, and request-bill id sets built from the parent's write-off links.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("er_inter_up_mobileorder");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));
        Map<String, Object> customParam = showParameter.getCustomParams();
        customParam.put("existOrderNums", getExistOrderNums());
        customParam.put("applier", ErCommonUtils.getPk(this.getModel().getValue("applier")));
        customParam.put("creator", ErCommonUtils.getPk(this.getModel().getValue("creator")));
        customParam.put("tripUsers", getTripUsers());
        // The company's onlychoosetriporder setting decides whether reqbillIds is filled.
        // relateReqBillIds is always built with "1", so it always carries the linked request ids.
        Object onlyChooseTripOrder = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(this.getModel().getValue("company")), "onlychoosetriporder");
        customParam.put("reqbillIds", getReqbillIds(onlyChooseTripOrder));
        customParam.put("relateReqBillIds", getReqbillIds("1"));
        customParam.put("onlychoosetriporder", onlyChooseTripOrder);
        customParam.put("companyId", ErCommonUtils.getPk(this.getModel().getValue("company")));
        logger.info("Line 99 customParam{}", customParam);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取已有订单号
     *
     * @return
     */
    protected Set<String> getExistOrderNums() {
        // Blank order numbers are skipped, and the set collapses duplicates.
        Set<String> ordernums = new HashSet<>(12);
        IDataModel model = getView().getParentViewNoPlugin().getModel();
        DynamicObjectCollection orderentry = model.getDataEntity(true).getDynamicObjectCollection("orderentry");
        orderentry.stream().forEach(m -> {
            if (StringUtils.isNotBlank(m.getString("ordernumber"))) {
                ordernums.add(m.getString("ordernumber"));
            }
        });
        return ordernums;
    }

    private List<Long> getTripUsers() {
        // Travellers come only from the first trip entry. The primary key of each fbasedataid_id
        // is used, and an empty list is returned when there is no trip entry or no travellers
        // collection.
        DynamicObjectCollection tripEntryCollction = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (tripEntryCollction == null || tripEntryCollction.size() == 0)
            return new ArrayList<>();
        DynamicObject tripEntry = tripEntryCollction.get(0);
        DynamicObjectCollection travels = tripEntry.getDynamicObjectCollection("travelers");
        if (travels != null) {
            return travels.stream().map(e -> ErCommonUtils.getPk(e.get("fbasedataid_id"))).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * 获取前序单据Ids
     *
     * @param value
     */
    protected Set<Long> getReqbillIds(Object value) {
        Set<Long> reqbillIds = new HashSet<>(2);
        // Only the exact string "1" triggers collection; any other value, including an Integer 1,
        // yields an empty set. Ids come from the writeoffapply_lk sub-rows of every parent
        // writeoffapply row.
        if ("1".equals(value)) {
            this.getView().getParentViewNoPlugin().getModel().getEntryEntity("writeoffapply")
                    .forEach(e -> e.getDynamicObjectCollection("writeoffapply_lk")
                            .forEach(m -> reqbillIds.add(m.getLong("writeoffapply_lk_sbillid"))));
        }
        return reqbillIds;
    }

    /**
     * 拉单
     *
     * @param returnData
     */
    private void pullOrder(Map<String, Object> returnData) {
        // The picked rows' id values serve as the order ids for the query below.
        List<DynamicObject> pickedRows = (List<DynamicObject>) returnData.get("entryentity");
        Long companyId = ErCommonUtils.getPk(getModel().getValue("company"));
        // A missing company is passed to the query as 0.
        companyId = companyId == null ? 0L : companyId;
        Set<Long> orderIds = pickedRows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // 查询出所有选择且未报销的订单
        List<DynamicObject> orders = TripNotReimbursedOrderUtil.queryNotReimbursedOrdersByOrderId(orderIds, companyId, true);
        // Nothing happens when none of the picked orders is still unreimbursed, or when this view
        // has no trip entry.
        if (orders.size() == 0)
            return;
        DynamicObject dataEntity = getModel().getDataEntity(true);
        if (dataEntity.getDynamicObjectCollection("tripentry").isEmpty())
            return;
        IFormView view = getView();
        IFormView pView = view.getParentViewNoPlugin();
        IDataModel pModel = pView.getModel();
        DynamicObject pDataEntity = pModel.getDataEntity(true);

        DynamicObject tripEntry = dataEntity.getDynamicObjectCollection("tripentry").get(0);
        // The local trip is always at index 0, while the parent trip's position comes from
        // InterTripUtils.getTrueTripIndex.
        DynamicObject pTripentry = pDataEntity.getDynamicObjectCollection("tripentry")
                .get(InterTripUtils.getTrueTripIndex(view));
        DynamicObjectCollection orderEntry = pDataEntity.getDynamicObjectCollection("orderentry");

        // Orders with a null currency, and later a null operation type, are dropped by the
        // filters. For example, USD flight, USD flight and USD hotel give two groups, so two new
        // detail rows are created and the first one carries two orders.
        Map<String, List<DynamicObject>> currencyOrderMap = orders.stream().filter(v -> null != v.get("currency"))
                .collect(Collectors.groupingBy(v -> v.getString("currency"),
                        Collectors.mapping(v -> v, Collectors.toList())));
        for (List<DynamicObject> currencyOrders : currencyOrderMap.values()) {
            Map<String, List<DynamicObject>> operationtypeOrderMap = currencyOrders.stream()
                    .filter(v -> null != v.get("operationtype"))
                    .collect(Collectors.groupingBy(v -> v.getString("operationtype"),
                            Collectors.mapping(v -> v, Collectors.toList())));
            for (List<DynamicObject> orderList : operationtypeOrderMap.values()) {
                // Each group gets a new detail row in the local trip. That row is filled together
                // with the parent's order entry collection and then copied into the parent trip's
                // details, so both views hold it; the copy keeps its id, which the order rows name.
                DynamicObject entryentity = tripEntry.getDynamicObjectCollection("entryentity").addNew();
                CardGridReimCreateOrderEntrysUtil.initOrderEntrys(pDataEntity, pTripentry, entryentity, orderEntry, orderList, true, null, null);
                EntryCopyUtil.copyEntry2TargetColl(pTripentry.getDynamicObjectCollection("entryentity"), entryentity).set("id", entryentity.get("id"));
            }
        }
        // Both detail lists are reordered by the same utility, which keeps the local and parent
        // rows in matching order.
        TripReimCreateOrderEntrysUtil.adjuestExpenseDetailOrder(pTripentry.getDynamicObjectCollection("entryentity"));
        TripReimCreateOrderEntrysUtil.adjuestExpenseDetailOrder(tripEntry.getDynamicObjectCollection("entryentity"));
        // The parent trip re-sums its details; the parent's own rules carry that to the head, cash and payee amounts.
        AmountChangeUtil.updateTripEntryAmount(pModel, InterTripUtils.getTrueTripIndex(view));
        InterTripUtils.refreshOrderLabel(pView, pModel);
        refreshEntryEntity();
        view.getParentViewNoPlugin().updateView("orderentry");
        view.sendFormAction(pView);
        view.updateView("entryentity");
        DynamicObjectCollection entryEntity = tripEntry.getDynamicObjectCollection("entryentity");
        IDataModel model = this.getModel();
        // The clear runs between beginInit and endInit, outside normal change handling. The
        // restore then runs as a real change from null to the old value, so the field's change
        // logic fires once for each row.
        for (int i = 0; i < entryEntity.size(); i++) {
            Object oldValue = model.getValue("expenseitem", i);
            model.beginInit();
            model.setValue("expenseitem", null, i);
            model.endInit();
            model.setValue("expenseitem", oldValue, i);
        }

    }

    /**
     * 刷新分录金额与提示标签的显示
     */
    public void refreshEntryEntity() {
        // The method returns early when the entry or its card control is missing. Otherwise, a row
        // whose orientryamount is null or compares equal to zero (for example 0.00) hides the
        // amount and shows label_fillentity, and any other amount shows the amount instead of the
        // label.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        CardEntry cardEntry = this.getView().getControl("entryentity");
        if (entryentity == null || cardEntry == null) {
            return;
        }
        for (int i = 0; i < entryentity.size(); i++) {
            BigDecimal orientryamount = entryentity.get(i).getBigDecimal("orientryamount");
            if (orientryamount == null || orientryamount.compareTo(BigDecimal.ZERO) == 0) {
                cardEntry.setChildVisible(Boolean.FALSE, i, "orientryamount");
                cardEntry.setChildVisible(Boolean.TRUE, i, "label_fillentity");
            } else {
                cardEntry.setChildVisible(Boolean.FALSE, i, "label_fillentity");
                cardEntry.setChildVisible(Boolean.TRUE, i, "orientryamount");
            }
        }
    }

}
