/*
 * Edits one trip of an inter-trip request in a mobile sub-view opened from a parent bill view, and
 * mirrors every edit back into that parent. On creation it copies the parent's header into this
 * view, plus the parent's trip row at InterTripUtils.getTrueTripIndex and that row's expense
 * detail rows. This view's tripentry therefore always works on row 0. propertyChanged, afterAddRow
 * and afterDeleteRow then write changes into the parent model at that true trip index, and
 * sendFormAction pushes the parent's updates to the client. Clicks open an expense item picker and
 * the er_interreq_detailentry detail editor, whose results come back through closedCallBack. The
 * bind-data callbacks redraw the trip title and the visibility of the amount and fill-in labels on
 * each detail row.
 */
package kd.fi.er.formplugin.bill.travel;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.MobileFormPosition;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.bizinterface.common.costorgusemode.ICostOrgService;
import kd.fi.er.business.bizinterface.common.costorgusemode.ITripCostOrgService;
import kd.fi.er.business.bizinterface.common.reimburse.ITripBusinessService;
import kd.fi.er.business.bizinterface.common.tripreq.api.ITripReqBillService;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillStdandService;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.ITripreimburseApproval;
import kd.fi.er.business.businessutil.TripReqAndReimburseUtil;
import kd.fi.er.business.businessutil.TripReqInterUtil;
import kd.fi.er.business.pub.ProfitcenterUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.InterTripUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeProjectF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.TripBeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.web.util.TempCheckExpenseItemUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Methods called here but not declared in this class, such as setSubViewVal, setBizItem,
 * closeMultiCurrency or costDeptChange, come from the superclass or the implemented interfaces;
 * the EntryGridBindDataListener role is wired up in initialize.
 */
public class TripReqInterTripEntryDiyEditPlugin extends AbstractFormPlugin implements ITripReqBillService, ITripBusinessService, ITripCostOrgService, INewTripReimburseBillStdandService, ITripreimburseApproval, ICostOrgService, EntryGridBindDataListener {

    private static Log logger = LogFactory.getLog(TripReqInterTripEntryDiyEditPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin as the bind-data listener of the entryentity card entry, so
        // entryGridBindData runs whenever the detail rows rebind; a layout without that control
        // simply gets no listener.
        EntryGrid entryGrid = getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        logger.info("走了entryGridBindData");
        // The default handler runs first; then the trip title and the per-row amount/fill label
        // visibility are recomputed so they follow the freshly bound rows.
        EntryGridBindDataListener.super.entryGridBindData(e);
        setTripTitle();
        refreshEntryEntity();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册点击监听
        this.addClickListeners("del_tripentry", "vectorap_add_entryentity", "panelap_add_entryentity", "add_entryentity", "edit_entryentity","cardentrydetail",
                "label_fillentity", "cardentry_tripitem", "canceltrip", "recovertrip");

        //设置分录成本部门、成本公司的过滤条件
        setEntryCostDeptAndCostCompanyFilter(this.getView());

        //行程明细成本中心过滤
        TripBeforeCostCenterF7SelectListener tripEntrybeforeCostCenterF7SelectListener = new TripBeforeCostCenterF7SelectListener(this.getView());
        // The cost center listener is created with this view, so it filters against this
        // sub-view's model rather than the parent's.
        BasedataEdit entryCostCenterF7 = this.getView().getControl("std_entrycostcenter");
        if (entryCostCenterF7 != null) {
            entryCostCenterF7.addBeforeF7SelectListener(tripEntrybeforeCostCenterF7SelectListener);
        }

        BasedataEdit projectEdit = this.getView().getControl("std_project");
        if (null != projectEdit) {
            // applier and company are read when the F7 opens, not when it is registered, so later
            // header changes still reach the project filter.
            projectEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                Long userId = ErCommonUtils.getPk(this.getModel().getValue("applier"));
                Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
                //项目过滤
                BeforeProjectF7SelectListener.beforeProjectF7Select(beforeF7SelectEvent, companyId, userId);
            });
        }

        BasedataEdit tripExpenseItemF7 = this.getControl("tripexpenseitem");
        // Optional skips layouts without tripexpenseitem; the listener receives this form's entity
        // id and the entrycostdept field key.
        Optional.ofNullable(tripExpenseItemF7).ifPresent(m -> m.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), this.getView().getEntityId(), "entrycostdept")));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        // The parent is taken without its plugins because only its model data is read here.
        IFormView parentView = view.getParentViewNoPlugin();
        int tripIndex = InterTripUtils.getTrueTripIndex(view);
        IDataModel ppModel = parentView.getModel();
        // Header values are copied first so that the trip and detail values set afterwards see the
        // parent's header context.
        setSubViewVal(view, ppModel.getDataEntity());

        DynamicObjectCollection tripentrys = ppModel.getDataEntity(true).getDynamicObjectCollection("tripentry");
        // The size check skips the trip copy when the true index is past the parent's rows, e.g.
        // index 3 with only 3 trips, leaving this trip unfilled.
        if (tripentrys.getRowCount() > tripIndex) {
            setTripEntryViewVal(view, tripentrys.get(tripIndex));
        }
        //设置行程明细费用项目图标
        setTripExpItemIcon();
    }

    /**
     * 设置行程明细费用项目图标
     */
    private void setTripExpItemIcon() {
        // Reads only tripentry row 0, since this view holds the single trip being edited. Each
        // detail row whose expense item has a non-empty mobile icon gets that relative path turned
        // into a full URL under the client context path, stored in expenseitemiconmob with parent
        // row 0.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("tripentry").get(0).getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject expenseitem = entryentity.get(i).getDynamicObject("expenseitem");
            if (expenseitem != null) {
                String iconUrl = expenseitem.getString("expenseitemiconmob");
                if (StringUtils.isNotEmpty(iconUrl)) {
                    iconUrl = TripReqAndReimburseUtil.getTripItemIcon(RequestContext.get().getClientFullContextPath(), iconUrl);
                    this.getModel().setValue("expenseitemiconmob", iconUrl, i, 0);
                }
            }
        }
    }

    private void setTripEntryViewVal(IFormView view, DynamicObject tripentry) {
        IDataModel model = view.getModel();
        // Every property of the parent trip row goes to row 0 of this view's tripentry;
        // entry-typed properties are skipped inside setPropertyValue and handled by the loop
        // below.
        DataEntityPropertyCollection properties = tripentry.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            setPropertyValue(model, tripentry, property, "tripentry", 0);
        }
        //初始化行程明细分录字段值
        DynamicObjectCollection entryentities = tripentry.getDynamicObjectCollection("entryentity");
        entryentities.forEach(entry -> {
            // Each parent detail row gets a newly created row here, and its index drives the copy,
            // so the rows keep the parent's order: two parent details fill rows 0 and 1.
            int newEntryRowIndex = model.createNewEntryRow("entryentity");
            entry.getDynamicObjectType().getProperties()
                    .forEach(entryProperty -> setPropertyValue(model, entry, entryProperty, "entryentity", newEntryRowIndex));
        });
        // Only trip row 0 is refreshed on the client, after all values and detail rows are in
        // place.
        view.updateView("tripentry", 0);
    }

    private void setPropertyValue(IDataModel model, DynamicObject entryObj, IDataEntityProperty property, String entryKey, int entryIndex) {
        // Nested entry collections are skipped; setTripEntryViewVal copies them row by row.
        if (!(property instanceof EntryProp)) {
            Object object = entryObj.get(property.getName());

            // Multi-basedata values cannot be passed through setValue as a whole, so each element
            // is appended to the target row's collection.
            if (object instanceof MulBasedataDynamicObjectCollection) {
                DynamicObjectCollection sourceRows = (DynamicObjectCollection) object;
                // The target collection is looked up on the same entry and row index as the value
                // being copied (row 0 for the trip row, the new row index for a detail row).
                DynamicObjectCollection targetRows = model.getEntryEntity(entryKey).get(entryIndex).getDynamicObjectCollection(property.getName());
                if (CollectionUtils.isNotEmpty(sourceRows)) {
                    for (DynamicObject dynamicObject : sourceRows) {
                        Object fbasedataid = dynamicObject.get("fbasedataid");
                        // Both the reference object and its key are set on the new element, so the
                        // stored id matches the copied reference.
                        DynamicObject newRow = targetRows.addNew();
                        newRow.set("fbasedataid", fbasedataid);
                        //保存引用数据与当初一致
                        newRow.set("fbasedataid_id", ErCommonUtils.getPk(fbasedataid));
                    }
                }
            } else {
                //序号不赋值
                if (!"seq".equals(property.getName())) {
                    // For detail rows the parent row index 0 is passed because this view has one
                    // trip; trip-level values use -1. seq is skipped so each row keeps the
                    // sequence number the model gave it.
                    model.setValue(property.getName(), object, entryIndex, "entryentity".equals(entryKey) ? 0 : -1);
                }
            }
        }
    }

    /**
     * 设置行程标题
     */
    private void setTripTitle() {
        int tripIndex = InterTripUtils.getTrueTripIndex(this.getView());
        IDataModel model = this.getView().getModel();

        CardEntry cardEntry = this.getView().getControl("tripentry");

        //行程Title
        Map<String, Object> tripnumlabelapProperty = new HashMap<>(1);
        // The displayed trip number is the true index plus one: trip index 0 shows 1.
        tripnumlabelapProperty.put("text", tripIndex + 1);
        //天Title

        Map<String, Object> tripdaycountlabelapMap = new HashMap<>(2);
        Map<String, Object> tripdaycountlabelapProperty = new HashMap<>(2);

        Date startdate = (Date) model.getValue("startdate", 0);
        Date enddate = (Date) model.getValue("enddate", 0);
        // The day label is filled when at least one of trip row 0's dates is set; the count comes
        // from CommonServiceHelper.calcDays and is followed by the localized day unit, e.g. a
        // count of 3 shows 3 plus the unit. With both dates null the map stays empty.
        if (startdate != null || enddate != null) {
            Long dayCount = CommonServiceHelper.calcDays(startdate, enddate);
            String tian = ResManager.loadKDString("天", "TripBoard_10", "fi-er-business");
            tripdaycountlabelapProperty.put("text", String.format("%1$s%2$s", dayCount, tian));
        }

        tripdaycountlabelapMap.put("tripnumlabelap", tripnumlabelapProperty);
        tripdaycountlabelapMap.put("tripdaycountlabelap", tripdaycountlabelapProperty);
        // Both label maps are applied as custom properties of card entry row 0, the only trip row
        // in this view.
        cardEntry.setCustomProperties(cardEntry.getKey(), 0, tripdaycountlabelapMap);
    }

    /**
     * 取消关闭询问
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //子面板关闭不需要询问
        e.setCheckDataChange(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "panelap_add_entryentity":
            case "vectorap_add_entryentity":
            case "add_entryentity":
                // All three add controls open the picker with callback id add_tripexpitemmob;
                // closedCallBack then creates the detail row and opens the detail editor.
                openTripExpenseItemSelect("add_tripexpitemmob");
                break;
            case "edit_entryentity":
            case "cardentrydetail":
            case "label_fillentity":
                String billstatus = (String) this.getModel().getValue("billstatus");
                // Only bill status A or D opens the detail editor in EDIT; any other status,
                // including null, opens it in VIEW.
                if (billstatus != null && Arrays.asList("A", "D").contains(billstatus)) {
                    //编辑
                    openTripEntryEntity(OperationStatus.EDIT, null);
                } else {
                    //查看
                    openTripEntryEntity(OperationStatus.VIEW, null);
                }
                break;
            case "canceltrip":
            case "recovertrip":
                //是否取消行程
                boolean cancelTrip = "canceltrip".equals(key);
                IFormView pview = this.getView().getParentViewNoPlugin();
                IDataModel pmodel = pview.getModel();
                Object pk = pmodel.getDataEntity().getPkValue();

                //校验下游单据
                String validateDown = TripReqInterUtil.existDownBill(pmodel.getDataEntityType().getName(), (pk instanceof Long) ? (Long) pk : 0L);
                if (StringUtils.isNotEmpty(validateDown)) {
                    throw new KDBizException(validateDown);
                }
                // Once the downstream check passes, the cancel flag is written to this view's trip
                // row 0 ("1" for canceltrip, "0" for recovertrip).
                this.getModel().setValue("tripcancel", cancelTrip ? "1" : "0", 0);
                int index = InterTripUtils.getTrueTripIndex(this.getView());
                // The same flag is written to the parent's trip row at the true index. Header
                // fields are then recomputed from the full parent entity, the parent runs its
                // changed operation, and sendFormAction sends the parent's updates to the client
                // from this sub-view.
                pmodel.setValue("tripcancel", cancelTrip ? "1" : "0", index);
                TripReqInterUtil.setHeadFieldsByChangeBILL(pmodel.getDataEntity(true));
                pview.invokeOperation("changed");
                this.getView().sendFormAction(pview);
                break;
            default:
                break;
        }
    }


    /**
     * 打开行程费用项目选择
     */
    private void openTripExpenseItemSelect(String closeCallBackId) {
        MobileFormShowParameter p = new MobileFormShowParameter();
        // The picker list opens modally at the bottom of the screen and reports back through the
        // given callback id.
        p.setFormId("er_tripexpitemmob_list");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setPosition(MobileFormPosition.Bottom);
        p.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        DynamicObject bizItem = (DynamicObject) this.getModel().getValue("bizitem");
        QFilter idQFilter = null;
        // When the header bizitem lists trip expense items, the picker is narrowed to their ids;
        // rows with an empty tripexpenseitem are dropped before the ids are collected.
        if (bizItem != null && org.apache.commons.collections.CollectionUtils.isNotEmpty(bizItem.getDynamicObjectCollection("tripexpenseitementity"))) {
            DynamicObjectCollection expenses = bizItem.getDynamicObjectCollection("tripexpenseitementity");
            Object[] itemIds = expenses.stream().filter(m -> m.get("tripexpenseitem") != null).map(m -> ErCommonUtils.getPk(m.get("tripexpenseitem"))).toArray();
            idQFilter = new QFilter("id", "in", itemIds);
        }

        // The always-true 1=1 filter is the base that the property's base-data filters and the
        // data-permission filters for er_tripexpenseitem are ANDed onto.
        QFilter qFilter = new QFilter("1", "=", 1);
        IDataEntityProperty property = this.getView().getService(IDataModel.class).getProperty("expenseitem");
        String appId = this.getView().getFormShowParameter().getFormConfig().getAppId();
        String permissionItemId = this.getView().getFormShowParameter().getPermissionItemId();
        // The base-data filters are built from the expenseitem property with this form's app and
        // permission item, plus the optional id filter.
        List<QFilter> baseQFilters = FilterUtil.buildBaseDataPropertyQFilters(this.getModel(), "er_tripexpenseitem", (IBasedataField) property, appId, permissionItemId, idQFilter);
        baseQFilters.forEach(qFilter::and);
        List<QFilter> buildDataPermissionFilter = FilterUtil.buildDataPermissionFilter("er_tripexpenseitem", true, true);
        buildDataPermissionFilter.forEach(qFilter::and);
        // The combined filter is passed to the picker serialized, as custom parameter qFilter.
        p.setCustomParam("qFilter", qFilter.toSerializedString());
        this.getView().showForm(p);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setMobTripDateRangeMin();
        //设置所属成本中心/成本公司必录
        setOrgMustInput(this.getView());
        //存在利润中心字段时控制利润中心显示
        if (this.getModel().getProperty("head_profitcenter") != null) {
            // Runs only when the form has a head_profitcenter field; FALSE is passed as the third
            // argument.
            ProfitcenterUtils.showProfitcenter(this.getView(), this.getModel(), Boolean.FALSE);
        }
        // Secondary form status handling runs last, after date limits, required-org settings and
        // profit center visibility are set.
        CoreBaseBillServiceHelper.setSecondFormStatus(this);
    }


    /**
     * 设置移动端行程日期的控制，日历应只能选择大于等于当前时间
     */
    public void setMobTripDateRangeMin() {
        IDataModel model = getModel();
        DateTimeEdit startdatemob = this.getControl("startdatemob");
        DateTimeEdit enddatemob = this.getControl("enddatemob");
        LocalDate now = LocalDate.now();

        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // Today becomes the minimum date of both mobile date pickers only when both controls exist
        // and the company's trip date select range setting equals "1"; otherwise the pickers keep
        // their defaults.
        if (startdatemob != null && enddatemob != null && StringUtils.equals("1", ErCommonUtils.getTripDateSelectRange(companyId))) {
            Date date = ErCommonUtils.getDateFromLocalDate(now);
            startdatemob.setMinDate(date);
            enddatemob.setMinDate(date);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After deletetripentry, the elementId received from the opener is returned to the parent
        // and this sub-view closes.
        if ("deletetripentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            Map<String, Object> returnParam = new HashMap<>(16);
            returnParam.put("elementId", this.getView().getFormShowParameter().getCustomParam("elementId"));
            this.getView().returnDataToParent(returnParam);
            this.getView().close();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        IFormView parentView = this.getView().getParentViewNoPlugin();
        IDataModel parentModel = parentView.getModel();
        int trueTripIndex = InterTripUtils.getTrueTripIndex(this.getView());
        // Before any click, the parent's current trip row is pointed at this trip, so parent-side
        // row operations triggered by the click act on the right trip.
        parentModel.setEntryCurrentRowIndex("tripentry", trueTripIndex);
        this.getView().sendFormAction(parentView);

        // A click on cardentry_tripitem is cancelled and replaced by the picker with callback
        // select_tripexpitemmob, which changes the expense item of the current detail row.
        if (StringUtils.equals(control.getKey(), "cardentry_tripitem")) {
            evt.setCancel(true);
            openTripExpenseItemSelect("select_tripexpitemmob");
        }
    }

    /**
     * 字段值变化时同步到父页面并处理字段联动
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is used, so when a batch changes several rows only the first
        // one is mirrored and linked.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        int parentRowIndex = valueSet[0].getParentRowIndex();
        String entityName = valueSet[0].getDataEntity().getDataEntityType().getName();

        IFormView view = this.getView();
        IDataModel model = this.getModel();

        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        int trueTripIndex = InterTripUtils.getTrueTripIndex(view);

        // Clearing entrycostdept is refused: the old department is restored in init mode so the
        // restore is not handled as a new edit, the row is redrawn, and nothing is sent to the
        // parent.
        if ("entrycostdept".equals(propName) && newValue == null && oldValue != null) {
            model.beginInit();
            model.setValue("entrycostdept", ((DynamicObject) oldValue).getPkValue(), rowIndex);
            model.endInit();
            this.getView().updateView("entrycostdept", rowIndex);
            return;
        }
        logger.info("trueTripIndex: {}, rowIndex: {}, parentRowIndex: {}", trueTripIndex, rowIndex, parentRowIndex);
        //行程明细与行程联动
        if (!this.getModel().getDataEntityType().getProperties().containsKey(propName)) {
            int parentDetailIndex = rowIndex;

            if ("tripentry".equals(entityName)) {
                parentDetailIndex = trueTripIndex;
            } else if ("entryentity".equals(entityName)) {
                parentRowIndex = trueTripIndex;
            }

            logger.info("trueTripIndex: {}, rowIndex: {}, parentRowIndex: {}", trueTripIndex, rowIndex, parentRowIndex);
            // The parent write is skipped when the parent has no trips or too few trips, or, for a
            // detail field, when the parent trip has too few detail rows. In that case the local
            // linkage below does not run either.
            if (parentModel.getEntryEntity("tripentry") == null
                    || parentModel.getEntryEntity("tripentry").size() <= trueTripIndex
                    || "entryentity".equals(entityName)
                    && parentModel.getEntryEntity("tripentry").get(parentRowIndex).getDynamicObjectCollection("entryentity").size() <= parentDetailIndex) {
                return;
            }
            // The parent trip row is redrawn and its client updates are sent from this view,
            // because the parent is not the view handling this request.
            parentModel.setValue(propName, newValue, parentDetailIndex, parentRowIndex);
            parentView.updateView("tripentry", trueTripIndex);
            this.getView().sendFormAction(parentView);
            // The same bounds are checked again after the parent write; if they fail now, the
            // local linkage below is skipped.
            if (parentModel.getEntryEntity("tripentry") == null
                    || parentModel.getEntryEntity("tripentry").size() <= trueTripIndex
                    || "entryentity".equals(entityName)
                    && parentModel.getEntryEntity("tripentry").get(parentRowIndex).getDynamicObjectCollection("entryentity").size() <= parentDetailIndex) {
                return;
            }
        }

        DynamicObjectCollection curTripentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        // The local linkage runs only while this view has a trip row.
        if (curTripentry.isEmpty()) {
            return;
        }
        switch (propName) {
            //差旅申请业务类型根据行程类型带出
            case "triptype":
                setBizItem(view, newValue);
                break;
            case "multitravelers":
                setTripEntryTravelers(view);
                break;
            case "iscurrency":
                Boolean isCurrency = (Boolean) newValue;
                // Only switching iscurrency off closes multi-currency; switching it on changes
                // nothing here.
                if (Boolean.FALSE.equals(isCurrency)) {
                    closeMultiCurrency(view);
                }
                break;
            case "currency":
                closeMultiCurrency(view);
                break;
            case "applier":
                setMultiTravelers(view);
                break;
            case "bizitem":
                // 清空行程明细费用项目
                DynamicObjectCollection tripentrys = model.getEntryEntity("tripentry");
                if (tripentrys != null && tripentrys.size() > 0) {
                    for (int i = 0; i < tripentrys.size(); i++) {
                        DynamicObject tripentry = tripentrys.get(i);
                        DynamicObjectCollection expenseEntrys = tripentry.getDynamicObjectCollection("entryentity");
                        if (expenseEntrys != null && expenseEntrys.size() > 0) {
                            for (int j = 0; j < expenseEntrys.size(); j++) {
                                clearExpenseItem(view, j, i);
                            }
                        }
                    }
                }
                break;
            case "company":
                //根据公司校验行程类型
                checkTripTypeByCompany(this.getView());
                break;
            case "costcompany":
                // An emptied cost company is put back to its old value; a new one updates the cost
                // center first and then the cost company linkage.
                if (newValue == null) {
                    this.getModel().setValue(propName, e.getChangeSet()[0].getOldValue());
                } else {
                    ErCostCenterUtil.headCostCompanyChange((DynamicObject) newValue, this.getView());
                    cotsCompanyChange(this.getView(), (DynamicObject) newValue);
                }
                break;
            case "costdept":
                // An emptied cost department is restored by the old value's key; a new one runs
                // the cost department linkage.
                if (newValue == null){
                    this.getModel().setValue("costdept",ErCommonUtils.getPk(e.getChangeSet()[0].getOldValue()));
                } else{
                    costDeptChange(this.getView(), (DynamicObject) newValue);
                }
                break;
            case "startdatemob":
            case "enddatemob":
                //同步行程起止日期
                model.setValue("startdatemob".equals(propName) ? "startdate" : "enddate", newValue, 0);
                setTripTitle();
                break;
            case "from":
                // from/fromadm and to/toadm are kept equal on the same row; only a change of to
                // also runs tripToChange for that row.
                this.getModel().setValue("fromadm", newValue, rowIndex);
                break;
            case "to":
                this.getModel().setValue("toadm", newValue, rowIndex);
                tripToChange(view, (DynamicObject) newValue, rowIndex);
                break;
            case "fromadm":
                this.getModel().setValue("from", newValue, rowIndex);
                break;
            case "toadm":
                this.getModel().setValue("to", newValue, rowIndex);
                break;
            case "vehicles":
                CoreBaseBillServiceHelper.setValueVhc(this.getModel());
                break;
            case "entrycostdept":
                entryCostDeptChange(view, (DynamicObject) newValue, rowIndex);
                //校验费用项目
                TempCheckExpenseItemUtils.checkExpenseItemTrip((DynamicObject) newValue, this.getModel(), this.getView(), rowIndex);
                break;
            case "entrycostcompany":
                if (newValue == null) {
                    // An emptied row cost company is restored from its old value when there was
                    // one; a new value updates the row, then the cost centers.
                    if (oldValue != null) model.setValue("entrycostcompany", ((DynamicObject) oldValue).getPkValue(), rowIndex);
                } else {
                    entryCostCompanyChange(view, rowIndex, (DynamicObject) newValue);
                    ErCostCenterUtil.entryCostCompanyChange(view);
                }
                break;
            case "std_entrycostcenter":
                // Skipped when the value is cleared or when the company's cost org use mode is
                // "0".
                if (newValue == null || "0".equals(ErCommonUtils.getCostOrgUseMode(ErCommonUtils.getPk(this.getModel().getValue("company")))))
                    break;
                ErCostCenterUtil.mobSecondcostEntryCenterChange(this.getView(), newValue, rowIndex);
                break;
            case "expenseitem":
                // 行程明细费用项目图标变化
                DynamicObject expenseitem = (DynamicObject) this.getModel().getValue("expenseitem", rowIndex);
                // A cleared expense item falls back to the built-in other-item icon path; either
                // path is then turned into a full URL under the client context path.
                String iconUrl = (expenseitem == null) ? "kingdee/er/images/er_tripitem_other_32_32.png" : expenseitem.getString("expenseitemiconmob");
                iconUrl = TripReqAndReimburseUtil.getTripItemIcon(RequestContext.get().getClientFullContextPath(), iconUrl);
                this.getModel().setValue("expenseitemiconmob", iconUrl, rowIndex);
                break;
            case "orientryamount":// 原币金额
                //获取汇率类型
                String quoteType = model.getProperty("detailquotetype") == null ? "0" :
                        ObjectUtils.defaultIfNull((String) model.getValue("detailquotetype", rowIndex, 0), "0");
                BigDecimal orientryamount = (BigDecimal) newValue;
                BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) model.getValue("exchangerate"), BigDecimal.ONE);
                int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                // The row amount is the original amount converted by getCurrencyAmount with the
                // header rate and quote type, rounded to the header currency's precision, and
                // written with parent row 0.
                BigDecimal entryamount = AmountUtils.getCurrencyAmount(orientryamount, exchangeRate, currencyPrecision, quoteType);
                model.setValue("entryamount", entryamount, rowIndex, 0);
                break;
            case "entrycurrency":
                if (newValue == null) {
                    // An emptied row currency is put back to its old value before the rate is
                    // looked up again.
                    model.setValue("entrycurrency", ErCommonUtils.getPk(oldValue), rowIndex, 0);
                }
                setExchangeRate(this.getView(), rowIndex, 0);
                //触发获取汇率事件后，需要手动触发orientryamount的propertyChanged
                BigDecimal value = (BigDecimal) model.getValue("orientryamount", rowIndex, 0);
                // Setting the amount to zero and then back produces two real value changes, so the
                // orientryamount branch runs again and recomputes entryamount with the new rate.
                model.setValue("orientryamount", BigDecimal.ZERO, rowIndex, 0);
                model.setValue("orientryamount", value, rowIndex, 0);
                break;
            case "exchangerate":// 汇率
                //获取汇率类型
                String quoteType1 = model.getProperty("detailquotetype") == null ? "0" :
                        ObjectUtils.defaultIfNull((String) model.getValue("detailquotetype", rowIndex, 0), "0");
                // A cleared rate is treated as 1, so the row amount is then converted at rate 1.
                BigDecimal exchangeRate1 = ObjectUtils.defaultIfNull((BigDecimal) newValue, BigDecimal.ONE);
                BigDecimal orientryamount1 = (BigDecimal) model.getValue("orientryamount", rowIndex, 0);
                currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                entryamount = AmountUtils.getCurrencyAmount(orientryamount1, exchangeRate1, currencyPrecision, quoteType1);
                model.setValue("entryamount", entryamount, rowIndex, 0);
                break;
            //明细金额汇总到表头
            case "entryamount":
                // Sums entryamount over all detail rows of the trips into header amount, set in
                // init mode so that writing the total is not handled as a user edit.
                BigDecimal amount = AmountUtils.getEntryAmount(model, "tripentry", "entryentity", "entryamount");
                model.beginInit();
                model.setValue("amount", amount);
                model.endInit();
            default:
                break;
        }
    }

    public void refreshEntryEntity() {
        // 获取行程明细分录
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (entryentity != null) {
            for (int i = 0; i < entryentity.size(); i++) {
                BigDecimal orientryamount = entryentity.get(i).getBigDecimal("orientryamount");
                CardEntry cardEntry = this.getView().getControl("entryentity");
                // A non-zero original amount shows the amount and hides the fill-in label; a null
                // or zero amount shows label_fillentity instead. This runs after every bind and
                // after rows are added.
                if (orientryamount != null && orientryamount.compareTo(BigDecimal.ZERO) != 0) {
                    // 不为空，展示orientryamount，隐藏 label_fillentity
                    cardEntry.setChildVisible(Boolean.FALSE, i, "label_fillentity");
                    cardEntry.setChildVisible(Boolean.TRUE, i, "orientryamount");
                } else {
                    // 为空，展示 label_fillentity 隐藏 orientryamount
                    cardEntry.setChildVisible(Boolean.FALSE, i, "orientryamount");
                    cardEntry.setChildVisible(Boolean.TRUE, i, "label_fillentity");
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        switch (actionId) {
            case "add_tripexpitemmob":
                Map<String, Object> returnIdData = (Map<String, Object>) event.getReturnData();
                if (returnIdData != null) {
                    Object tripExpenseItemId = returnIdData.get("selectedId");
                    // The new detail row is made current before the editor opens, because
                    // openTripEntryEntity takes its detail index from the current row.
                    int rowIndex = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setEntryCurrentRowIndex("entryentity", rowIndex);
                    this.getModel().setValue("expenseitem", tripExpenseItemId, rowIndex);
                    openTripEntryEntity(OperationStatus.EDIT, tripExpenseItemId);
                }
                break;
            case "select_tripexpitemmob":
                Map<String, Object> returnId = (Map<String, Object>) event.getReturnData();
                if (returnId != null) {
                    Object tripExpenseItemId = returnId.get("selectedId");
                    // The picked item goes to whichever detail row is current in this view.
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                    this.getModel().setValue("expenseitem", tripExpenseItemId, rowIndex);
                }
                break;
            case "add_entryentity":
                // Closing the detail editor redraws the detail card entry so the values edited
                // there become visible.
                this.getView().updateView("entryentity");
                break;
            default:
                break;
        }
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "entryentity":
                IFormView parentView = this.getView().getParentView();
                IDataModel parentModel = parentView.getModel();
                int trueTripIndex = InterTripUtils.getTrueTripIndex(this.getView());
                DynamicObject tripentry = parentModel.getEntryEntity("tripentry").get(trueTripIndex);
                DynamicObjectCollection entryentities = tripentry.getDynamicObjectCollection("entryentity");

                //新增行位于父页面明细末尾时，父页面同步新增
                if (e.getRowDataEntities()[0].getRowIndex() == entryentities.size()) {
                    // The parent's current trip row is pointed at this trip first so
                    // batchCreateNewEntryRow creates the rows under it; they get the same defaults.
                    parentModel.setEntryCurrentRowIndex("tripentry", trueTripIndex);
                    for (int row : parentModel.batchCreateNewEntryRow("entryentity", e.getRowDataEntities().length)) {
                        setExpenseEntryDefaultValue(parentView, row, trueTripIndex);
                    }
                    this.getView().sendFormAction(parentView);
                }

                // Defaults are applied to every new row whether or not it was mirrored, then the
                // labels are refreshed for the new rows.
                for (RowDataEntity r : e.getRowDataEntities()) {
                    setExpenseEntryDefaultValue(this.getView(), r.getRowIndex(), r.getParentRowIndex());
                }
                refreshEntryEntity();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "entryentity":
                IFormView parentView = this.getView().getParentView();
                IDataModel parentModel = parentView.getModel();
                int trueTripIndex = InterTripUtils.getTrueTripIndex(this.getView());

                // The parent's current trip row is set first so deleteEntryRows removes from this
                // trip's details; every deleted index is mirrored.
                parentModel.setEntryCurrentRowIndex("tripentry", trueTripIndex);
                parentModel.deleteEntryRows("entryentity", e.getRowIndexs());

                parentView.updateView("tripentry", trueTripIndex);
                this.getView().sendFormAction(parentView);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        IDataModel model = this.getModel();
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "tripentry":
                //获取变更来源行程id
                Long sourceEntryId = (Long) this.getModel().getValue("sourcetripid", model.getEntryCurrentRowIndex("tripentry"));
                if (TripReqInterUtil.matchTripReqBiztype(this.getModel().getDataEntity(), "2") && (sourceEntryId != null && sourceEntryId > 0L)) {
                    e.setCancel(true);
                    this.getView().showMessage(ResManager.loadKDString("本次变更新增行程才能删除，已审批行程请在审批通过状态下取消。", "EM-W-414761", "fi-er-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 行程明细打开行程明细分录
     *
     * @param status 状态
     * @param tripExpenseItemId 行程费用项目id
     */
    public void openTripEntryEntity(OperationStatus status, Object tripExpenseItemId) {
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.setFormId("er_interreq_detailentry");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        // The trip index sent is this view's current tripentry row, not the true trip index.
        int tripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
        DynamicObjectCollection tripEntries = this.getModel().getEntryEntity("tripentry");
        DynamicObject tripEntry = tripEntries.get(tripIndex);
        DynamicObjectCollection entryentity = tripEntry.getDynamicObjectCollection("entryentity");
        // For ADDNEW the detail index points one past the last row, e.g. 3 with three details;
        // otherwise it is the current detail row.
        int index = status == OperationStatus.ADDNEW ? entryentity.size() : this.getModel().getEntryCurrentRowIndex("entryentity");
        parameter.setCustomParam("tripIndex", tripIndex);
        parameter.setCustomParam("index", index);
        // elementId is passed on from this view's opener so the editor can return it, as
        // afterDoOperation does here.
        String elementId = (String) this.getView().getFormShowParameter().getCustomParam("elementId");
        parameter.setCustomParam("elementId", elementId);
        parameter.setStatus(status);
        parameter.setCustomParam("tripExpenseItemId", tripExpenseItemId);
        // Every close of the editor comes back as add_entryentity, whatever the status it was
        // opened with.
        parameter.setCloseCallBack(new CloseCallBack(this, "add_entryentity"));
        this.getView().showForm(parameter);
    }

    private void setEntryCostDeptAndCostCompanyFilter(IFormView view) {
        IDataModel model = view.getModel();
        BasedataEdit entrycostDeptF7 = view.getControl("entrycostdept");
        if (entrycostDeptF7 != null) {
            // The cost department listener gets the model itself, so it reads current values when
            // the F7 opens.
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(view.getModel());
            entrycostDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
        BasedataEdit entryCostCompanyF7 = view.getControl("entrycostcompany");
        // company and the row's entrycostdept are read when the F7 opens, after the data is
        // loaded; the cost company filter built from them applies when the row has a cost dept.
        if (entryCostCompanyF7 != null) {
            entryCostCompanyF7.addBeforeF7SelectListener(event -> {
                Object company = model.getValue("company");
                Object entryCostDept = model.getValue("entrycostdept", event.getRow());
                if (entryCostDept != null) {
                    BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(entryCostDept), ErCommonUtils.getPk(company));
                    beforeCostCompanyF7SelectListener.beforeF7Select(event);
                }
            });
        }
        if (entryCostCompanyF7 != null) {
            //成本公司只允许单选
            entryCostCompanyF7.addBeforeF7SelectListener(event -> {
                if (event.getFormShowParameter() instanceof ListShowParameter) {
                    ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
                    formShowParameter.setMultiSelect(false);
                }
            });
        }
    }


}
