/*
 * Edits one trip of a parent trip-reimbursement bill on mobile, together with that trip's expense
 * detail rows, inside a child view. When the view is created, the parent's header values, the trip
 * row at the index InterTripUtils.getTrueTripIndex returns, that row's detail rows and the invoice
 * entries are copied into this view's own model, where the trip always sits at row 0. After that,
 * field changes, added detail rows and deleted detail rows are written back into the parent model
 * at that trip index and pushed to the client with sendFormAction. The parent and child stay in
 * step only through these handlers. Clicks open an expense-item picker or the detail-entry form,
 * and their close callbacks create or fill detail rows. The class also sets F7 pickers, date
 * limits and card visibility.
 */
package kd.fi.er.formplugin.bill.travel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.MobileFormPosition;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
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
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.bizinterface.common.costorgusemode.ICostOrgService;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillService;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.ITripreimburseApproval;
import kd.fi.er.business.businessutil.TripReimburseUtil;
import kd.fi.er.business.businessutil.TripReqAndReimburseUtil;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InterTripUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeProjectF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.TripBeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.web.util.TempCheckExpenseItemUtils;
import kd.fi.er.formplugin.util.EntryCopyUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Also serves as the data-bind listener of the "entryentity" grid, which initialize attaches, so
 * entryGridBindData runs each time that grid binds.
 */
public class TripReimInterTripEntryDiyEditPlugin extends AbstractFormPlugin implements ITripreimburseApproval, INewTripReimburseBillService, ICostOrgService, EntryGridBindDataListener {
    private static Log logger = LogFactory.getLog(TripReimInterTripEntryDiyEditPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // The null check lets the plugin work on layouts that lack the grid. refreshEntryEntity
        // later casts the same key to CardEntry.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * Called on every bind of the detail grid. The trip title is rebuilt and each card's amount or
     * fill-in label is shown again, because a rebind resets what the cards show.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        logger.info("走了entryGridBindData");
        EntryGridBindDataListener.super.entryGridBindData(e);
        InterTripUtils.setTripTitle(this.getView());
        refreshEntryEntity();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering these keys also routes them through beforeClick, which points the parent's
        // current trip row at this trip. Keys that click does not handle, such as "del_tripentry"
        // or the invoice keys, still get that sync.
        this.addClickListeners(
                new String[]{"del_tripentry", "vectorap_add_entryentity", "panelap_add_entryentity", "add_entryentity", "edit_entryentity", "cardentrydetail",
                        "label_fillentity", "panelap_importinvoice", "lab_importinvoice", "vectorap_importinvoice", "cardentry_tripitem", "newimportinvoice", "selecttravelinvoice",
                        "inserttripflexpanelap"});
        // The cost company listener reads the department and company when its F7 opens.
        setEntryCostDeptAndCostCompanyFilter(this.getView());


        TripBeforeCostCenterF7SelectListener tripEntrybeforeCostCenterF7SelectListener = new TripBeforeCostCenterF7SelectListener(this.getView());
        BasedataEdit entryCostCenterF7 = super.getView().getControl("std_entrycostcenter");
        if (entryCostCenterF7 != null) {
            entryCostCenterF7.addBeforeF7SelectListener(tripEntrybeforeCostCenterF7SelectListener);
        }


        // The project picker reads applier and company when it opens, not when it is registered,
        // so later header edits are honoured. It switches the list to the "bos_moblisttabf7" form
        // before the shared project filter is applied.
        BasedataEdit projectEdit = super.getView().getControl("std_project");
        if (null != projectEdit) {
            projectEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                Long userId = ErCommonUtils.getPk(this.getModel().getValue("applier"));
                Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
                FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setFormId("bos_moblisttabf7");
                BeforeProjectF7SelectListener.beforeProjectF7Select(beforeF7SelectEvent, companyId, userId);
            });
        }

        BasedataEdit tripExpenseItemF7 = this.getControl("tripexpenseitem");
        if (tripExpenseItemF7 != null) {
            // Reads the company's "empquotaapplicablebill" parameter as a comma list. For example,
            // "1,4" with two travelers adds a filter that hides items whose isreimburseamountctl
            // is "1". With one traveler, or without "4" in the list, nothing is added.
            tripExpenseItemF7.addBeforeF7SelectListener(m -> {
                ListShowParameter listShowParameter = (ListShowParameter) m.getFormShowParameter();
                String empCltBill = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(this.getModel().getValue("company")), "empquotaapplicablebill");
                List list = Arrays.asList(empCltBill.split(","));
                DynamicObjectCollection travelers = (DynamicObjectCollection) this.getModel().getValue("travelers");
                if (list.contains("4") && travelers != null && travelers.size() > 1) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "!=", "1"));
                }
            });
            // Runs after the lambda above on the same control. Both listeners add to the same
            // picker request, and this one filters by the "entrycostdept" field.
            tripExpenseItemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), this.getModel().getDataEntityType().getName(), "entrycostdept"));
        }

        MulBasedataEdit travelers = this.getControl("travelers");
        if (travelers != null) {
            // getF7FilterInfo runs once here, before the traveler listener below is added.
            getF7FilterInfo(this.getView(), "travelers");
            travelers.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // This pairs with the expense-item filter above. If trip row 0 already uses an
                // item whose isreimburseamountctl is "1", the traveler picker allows one choice
                // only. The expense-item picker hides such items once more than one traveler is
                // chosen.
                DynamicObject tripexpenseitem = (DynamicObject) this.getModel().getValue("tripexpenseitem", 0);
                if (tripexpenseitem != null) {
                    String isreimburseamountctl = tripexpenseitem.getString("isreimburseamountctl");
                    if ("1".equals(isreimburseamountctl)) {
                        listShowParameter.setMultiSelect(false);
                    }
                }
            });
        }


        TripReimburseUtil.registerFromAndToadmBeforeF7(this.getView());
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent is reached without its plugins because only its model is read here. The trip
        // index is the position of this trip in the parent, not in this view.
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        IFormView parentView = view.getParentViewNoPlugin();
        int tripIndex = InterTripUtils.getTrueTripIndex(view);
        IDataModel ppModel = parentView.getModel();

        // Header values come first, so the trip and detail copies below land in a model whose
        // header is already filled.
        setSubViewVal(view, ppModel.getDataEntity());
        // getDataEntity(true) loads the full parent entity, including nested detail rows. The trip
        // is copied only when the index is inside the parent's trip rows. If it is not, the trip
        // and detail rows stay as created.
        DynamicObjectCollection tripentrys = ppModel.getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (tripentrys.getRowCount() > tripIndex) {
            setTripEntryViewVal(view, tripentrys.get(tripIndex));
        }
        // Reads detail rows under trip row 0 of this model. It must run after the copy, or there
        // are no detail rows to give icons to.
        setTripExpItemIcon();

        Set<String> loadInvoiceEntrySet = Sets.newHashSet("invoiceentry", "invoiceitementry", "invoiceandexpense");
        // The three invoice collections are copied wholesale from the parent. Trip and detail data
        // are copied field by field above.
        EntryCopyUtil.copyEntry2TargetEntry(ppModel, model, loadInvoiceEntrySet);
    }

    private void setTripExpItemIcon() {
        // Only detail rows whose expense item has a non-empty icon path are changed. Each stored
        // path is turned into a full URL with the client context path. Rows without an item keep
        // their icon value.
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

    // Copies the parent bill's trip row and its expense rows into this view
    private void setTripEntryViewVal(IFormView view, DynamicObject tripentry) {
        // Every non-collection property of the parent trip row goes to trip row 0 here. Each
        // parent detail row then gets a fresh row in this model, which the copy fills at parent
        // row 0. The order of the detail rows is kept.
        IDataModel model = view.getModel();
        DataEntityPropertyCollection properties = tripentry.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            setPropertyValue(model, tripentry, property, "tripentry", 0);
        }
        DynamicObjectCollection entryentities = tripentry.getDynamicObjectCollection("entryentity");

        entryentities.forEach(entry -> {
            // createNewEntryRow appends under the current trip row, which this view keeps at 0.
            // The returned index is the target of the copy for that detail row.
            int newEntryRowIndex = model.createNewEntryRow("entryentity");
            entry.getDynamicObjectType().getProperties().forEach(property -> setPropertyValue(model, entry, property, "entryentity", newEntryRowIndex));
        });

        // Refreshes trip row 0 so the client shows the copied values.
        view.updateView("tripentry", 0);
    }

    private void setPropertyValue(IDataModel model, DynamicObject entryObj, IDataEntityProperty property, String entryKey, int entryIndex) {
        // Nested collections are skipped because setTripEntryViewVal copies detail rows one by
        // one. Setting the collection itself would bypass the row creation there.
        if (property instanceof EntryProp) {
            return;
        }
        Object object = entryObj.get(property.getName());
        // Multi-basedata values are added to the target row's own collection through addNew, with
        // both the object and its id set. They do not go through model.setValue. The values are
        // appended, so the target collection is expected to start empty, as it does for new rows.
        if (object instanceof MulBasedataDynamicObjectCollection) {
            DynamicObjectCollection sourceRows = (DynamicObjectCollection) object;
            DynamicObjectCollection targetRows = model.getEntryEntity(entryKey).get(entryIndex).getDynamicObjectCollection(property.getName());
            if (CollectionUtils.isNotEmpty(sourceRows)) {
                for (DynamicObject dynamicObject : sourceRows) {
                    Object fbasedataid = dynamicObject.get("fbasedataid");
                    DynamicObject newRow = targetRows.addNew();
                    newRow.set("fbasedataid", fbasedataid);
                    newRow.set("fbasedataid_id", ErCommonUtils.getPk(fbasedataid));
                }
            }
        } else if ("id".equals(property.getName())) {
            // The row keeps the id of the row it copies (model.setValue would name the header's
            // id), so the bill's order rows that name a detail find it here.
            model.getEntryEntity(entryKey).get(entryIndex).set("id", object);
        } else if (!"seq".equals(property.getName())) {
            // "seq" is left out so rows keep the numbering the model gives them. A parent row
            // index of 0 places detail fields under trip row 0. -1 marks trip fields, whose entity
            // has no parent row.
            model.setValue(property.getName(), object, entryIndex, "entryentity".equals(entryKey) ? 0 : -1);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing never raises a data-change prompt. Edits made here already live in the parent
        // model through propertyChanged and the row handlers.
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
                openTripExpenseItemSelect("add_tripexpitemmob");
                break;
            case "label_fillentity":
            case "cardentrydetail":
            case "edit_entryentity":
                // Only status "A" or "D" opens the detail form for editing. Any other value,
                // including null, opens it read-only.
                String billstatus = (String) this.getModel().getValue("billstatus");
                if (billstatus != null && Arrays.asList(new String[]{"A", "D"}).contains(billstatus)) {
                    openTripEntryEntity(OperationStatus.EDIT, null);
                } else {
                    openTripEntryEntity(OperationStatus.VIEW, null);
                }
                break;
            case "inserttripflexpanelap":
                // Adds a new trip directly after this one in the parent. For example, with this
                // trip at index 2 the new row is inserted at 3, and the returned index goes to the
                // parent's custom control.
                int trueTripIndex = InterTripUtils.getTrueTripIndex(this.getView());
                IFormView parentView = this.getView().getParentView();
                IDataModel parentModel = parentView.getModel();
                int tripentryIndex = parentModel.insertEntryRow("tripentry", trueTripIndex + 1);
                CustomControl customControl = parentView.getControl("customcontrolap");
                // The timestamp makes each payload differ from the one before. The
                // "insertTripentry" event name and the row index tell the parent's client control
                // what happened.
                Map<String, Object> data = Maps.newHashMapWithExpectedSize(4);
                data.put("tripentryIndex", tripentryIndex);
                data.put("random", System.currentTimeMillis());
                data.put("event", "insertTripentry");
                customControl.setData(data);
                // Pushes the parent's changed model and control data to the client, since the
                // parent view is not the one handling this request.
                this.getView().sendFormAction(parentView);
                break;
            default:
                break;
        }
    }


    private void openTripExpenseItemSelect(String closeCallBackId) {
        // Opens the trip expense item list as a modal sheet at the bottom of the screen. The
        // callback id decides in closedCallBack whether a new detail row is created or the current
        // row is filled.
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId("er_tripexpitemmob_list");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setPosition(MobileFormPosition.Bottom);
        p.setCloseCallBack(new CloseCallBack(this, closeCallBackId));

        DynamicObject bizItem = (DynamicObject) this.getModel().getValue("bizitem");
        QFilter idQFilter = null;
        if (bizItem != null) {
            // The fully qualified name avoids a clash with the imported
            // kd.bos.util.CollectionUtils. The list is limited to the business item's own trip
            // expense items only when it lists any.
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(bizItem.getDynamicObjectCollection("tripexpenseitementity"))) {
                DynamicObjectCollection expenses = bizItem.getDynamicObjectCollection("tripexpenseitementity");
                // Entries with an empty item are dropped. If the business item lists items 101 and
                // 102, the filter becomes id in (101, 102). If no business item is set, idQFilter
                // stays null and no id limit is passed on.
                Object[] itemIds = expenses.stream().filter(m -> m.get("tripexpenseitem") != null).map(m -> ErCommonUtils.getPk(m.get("tripexpenseitem"))).toArray();
                idQFilter = new QFilter("id", "in", itemIds);
            }
        }
        // A condition that is always true, so the base-data and permission filters below can be
        // ANDed onto it in any number, even none.
        QFilter qFilter = new QFilter("1", "=", 1);

        IDataEntityProperty property = this.getView().getService(IDataModel.class).getProperty("expenseitem");
        String appId = this.getView().getFormShowParameter().getFormConfig().getAppId();
        String permissionItemId = this.getView().getFormShowParameter().getPermissionItemId();
        // Builds the same filters the "expenseitem" field would use for an ordinary F7, with the
        // optional id limit merged in.
        List<QFilter> baseQFilters = FilterUtil.buildBaseDataPropertyQFilters(this.getModel(), "er_tripexpenseitem", (IBasedataField) property, appId, permissionItemId, idQFilter);
        baseQFilters.forEach(qFilter::and);

        List<QFilter> buildDataPermissionFilter = FilterUtil.buildDataPermissionFilter("er_tripexpenseitem", true, true);
        buildDataPermissionFilter.forEach(qFilter::and);

        // The picker receives the filter as a serialized string in a custom parameter, because a
        // plain form parameter has no built-in list filter.
        p.setCustomParam("qFilter", qFilter.toSerializedString());
        this.getView().showForm(p);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Today's cap is applied first, then the trip-date-control range, then the happen-date
        // range. Later calls may narrow what earlier ones set.
        setMobTripDateRangeMax();
        setTripDateRangeByTripDateControl();
        if (this.getControl("triphappendate") != null) {
            QuotaCtrlUtil.setHappenDateSelectedRange(this.getModel(), (DateEdit) this.getControl("triphappendate"));
        }
        setOrgMustInput(this.getView());
        CoreBaseBillServiceHelper.setSecondFormStatus(this);
    }

    private void setTripDateRangeByTripDateControl() {
        IFormView view = this.getView();
        // Reads the parent's trip rows without its plugins. This view holds only one trip, so the
        // range has to be worked out from the neighbouring trips in the parent.
        IFormView pview = view.getParentViewNoPlugin();
        IDataModel pmodel = pview.getModel();
        DynamicObjectCollection tripEntry = pmodel.getDataEntity(true).getDynamicObjectCollection("tripentry");
        // Returns early when the parent has no trips or its entity has no "isopentripstd" field,
        // before any boolean cast reads that field.
        if (tripEntry.size() == 0 || pmodel.getProperty("isopentripstd") == null) {
            return;
        }
        Long companyId = ErCommonUtils.getPk(pmodel.getValue("company"));
        // The range applies only when travelers mode is off, trip date control is on for the
        // company, "isopentripstd" is set and there are at least two trips. With a single trip
        // there is no neighbour to limit against.
        if ((boolean) pmodel.getValue("istravelers") || !SystemParamterUtil.isOpenTripDateControl(companyId) || !(boolean) pmodel.getValue("isopentripstd") || pmodel.getEntryRowCount("tripentry") < 2) {
            return;
        }

        int trueTripIndex = InterTripUtils.getTrueTripIndex(view);
        DateTimeEdit startDateMob = view.getControl("startdatemob");
        DateTimeEdit endDateMob = view.getControl("enddatemob");
        InterTripUtils.setTripReimDateRangeByTripDateControl(tripEntry, trueTripIndex, startDateMob, endDateMob, companyId);

    }

    public void setMobTripDateRangeMax() {
        IDataModel model = this.getModel();
        DateTimeEdit startdatemob = this.getControl("startdatemob");
        DateTimeEdit enddatemob = this.getControl("enddatemob");
        // The date uses the server's default time zone and is taken each time the view binds.
        LocalDate now = LocalDate.now();

        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // Range setting "0" caps the selectable trip dates at today
        if (startdatemob != null && enddatemob != null && StringUtils.equals("0", SystemParamterUtil.getTripReimDateSelectRange(companyId))) {
            Date date = ErCommonUtils.getDateFromLocalDate(now);
            startdatemob.setMaxDate(date);
            enddatemob.setMaxDate(date);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After "deletetripentry" this view returns the "elementId" it was opened with and closes
        // itself. The parent can then tell which trip card to drop.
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
        // Runs for every registered click key before click. It makes this trip the parent's
        // current trip row, so parent-side handlers that act on the current row target the right
        // trip.
        IFormView parentView = this.getView().getParentViewNoPlugin();
        IDataModel parentModel = parentView.getModel();
        int trueTripIndex = InterTripUtils.getTrueTripIndex(this.getView());
        parentModel.setEntryCurrentRowIndex("tripentry", trueTripIndex);
        this.getView().sendFormAction(parentView);
        if (StringUtils.equals(control.getKey(), "cardentry_tripitem")) {
            // Cancelling stops the card's default action. The picker's callback
            // "select_tripexpitemmob" then writes the chosen item into the current detail row.
            evt.setCancel(true);
            openTripExpenseItemSelect("select_tripexpitemmob");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change set is read, so a batch change of several rows mirrors and handles
        // row 0 of that batch.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        int parentRowIndex = valueSet[0].getParentRowIndex();
        String entityName = valueSet[0].getDataEntity().getDataEntityType().getName();
        IDataModel model = this.getModel();
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        int trueTripIndex = InterTripUtils.getTrueTripIndex(this.getView());

        logger.info("trueTripIndex: {}, rowIndex: {}, parentRowIndex: {}", trueTripIndex, rowIndex, parentRowIndex);

        // Fields not held by this form's own entity are written back to the parent bill
        if (!this.getModel().getDataEntityType().getProperties().containsKey(propName)) {
            // Maps the changed row onto the parent. A trip field goes to trip trueTripIndex. A
            // detail field keeps its row and gets trueTripIndex as its parent row. For example,
            // trip 2 with detail row 1 gives parentModel.setValue(prop, v, 1, 2).
            int parentDetailIndex = rowIndex;
            if ("tripentry".equals(entityName)) {
                parentDetailIndex = trueTripIndex;
            } else if ("entryentity".equals(entityName)) {
                parentRowIndex = trueTripIndex;
            }
            logger.info("trueTripIndex: {}, rowIndex: {}, parentRowIndex: {}", trueTripIndex, rowIndex, parentRowIndex);
            // Writes back only if the parent has the trip and, for a detail field, enough detail
            // rows under it. Otherwise the method returns before the switch, so none of the
            // follow-up logic below runs.
            if (parentModel.getEntryEntity("tripentry") != null && parentModel.getEntryEntity("tripentry").size() > trueTripIndex
                    && !("entryentity".equals(entityName) && parentModel.getEntryEntity("tripentry").get(parentRowIndex).getDynamicObjectCollection("entryentity").size() <= parentDetailIndex)) {
                parentModel.setValue(propName, newValue, parentDetailIndex, parentRowIndex);
                parentView.updateView("tripentry", trueTripIndex);
                this.getView().sendFormAction(parentView);
            } else {
                return;
            }
            if (parentModel.getEntryEntity("tripentry") == null || parentModel.getEntryEntity("tripentry").size() <= trueTripIndex ||
                    ("entryentity".equals(entityName) && parentModel.getEntryEntity("tripentry").get(parentRowIndex).getDynamicObjectCollection("entryentity").size() <= parentDetailIndex)) {
                return;
            }
        }
        switch (propName) {
            case "company": {
                // The old value goes along with the new company so expense items tied to the
                // previous company can be handled before required-field rules are reset.
                delTripItemByExpenseItem(this.getModel(), oldValue, (DynamicObject) newValue);
                setOrgMustInput(this.getView());
                break;
            }
            case "iscurrency":
                setCurrencyNoCurrency(this.getView(), (Boolean) newValue);
                break;
            case "istravelers": {
                // Traveler defaults are set up again only when travelers mode is turned off.
                // Turning it on leaves the current travelers as they are.
                if (newValue != null && !(Boolean) newValue) {
                    TripBillTravelerUtils.initGetTravelerDefaultValue(getModel());
                }
                break;
            }
            case "startdatemob":
            case "enddatemob":
                // The mobile date fields feed the trip row's startdate and enddate at row 0. Those
                // writes run propertyChanged again, which copies them to the parent.
                model.setValue("startdatemob".equals(propName) ? "startdate" : "enddate", newValue, 0);
                InterTripUtils.setTripTitle(this.getView());
                break;
            case "vehicles":
                CoreBaseBillServiceHelper.refreshVehicleRelateEntry(this.getModel(), (String) newValue, rowIndex);
                CoreBaseBillServiceHelper.setValueVhc(this.getModel());
                break;
            case "entrycostcompany":
                updateDetailPropertyByTripEntry(this.getModel(), "travelcostcompany", newValue, rowIndex);
                break;
            case "entrycostdept":
                updateDetailPropertyByTripEntry(this.getModel(), "travelcostdept", newValue, rowIndex);
                setEntryCostCompany(this.getView(), (DynamicObject) newValue, rowIndex);
                TempCheckExpenseItemUtils.checkExpenseItemTrip((DynamicObject) newValue, model, this.getView(), rowIndex);
                break;
            case "triphappendate":
                updateDetailPropertyByTripEntry(this.getModel(), "travelhappendate", newValue, rowIndex);
                break;
            case "tripexpenseitem":
                updateDetailPropertyByTripEntry(this.getModel(), "travelexpenseitem", newValue, rowIndex);
                break;
            case "std_entrycostcenter":
                updateDetailPropertyByTripEntry(this.getModel(), "travelcostcenter", newValue, rowIndex);
                break;
            case "trip2travelers":
                // Counts the selected travelers on detail row rowIndex under trip row 0. A value
                // that is not a collection counts as 0.
                this.getModel().setValue("trip2travelerscount", newValue instanceof DynamicObjectCollection ? ((DynamicObjectCollection) newValue).size() : 0, rowIndex, 0);
                break;
            case "travelexpenseitem":
            case "travelcostdept":
                setQuotaDeptId(this.getModel(), 0, rowIndex);
                break;
            case "from":
                // The from/to fields and their admin-division twins each write the other, so the
                // two stay equal whichever one the user edits.
                setFlexAbstract(this.getView(), rowIndex);
                this.getModel().setValue("fromadm", newValue, rowIndex);
                break;
            case "to":
                setFlexAbstract(this.getView(), rowIndex);
                this.getModel().setValue("toadm", newValue, rowIndex);
                break;
            case "fromadm":
                this.getModel().setValue("from", newValue, rowIndex);
                break;
            case "toadm":
                this.getModel().setValue("to", newValue, rowIndex);
                break;
            case "travelers":
                updateDetailPropertyByTripEntry(this.getModel(), "trip2travelers", newValue, rowIndex);
                // Copies the trip's travelers to its detail rows and stores the count. If
                // travelers mode is off and the choice is not just the applier, the parent's
                // istravelers is switched on. For example, with applier 10, {10} changes nothing,
                // while {12} or {10, 12} sets it.
                this.getModel().setValue("travelerscount", newValue instanceof DynamicObjectCollection ? ((DynamicObjectCollection) newValue).size() : 0, rowIndex);
                if (newValue instanceof MulBasedataDynamicObjectCollection && !(boolean) this.getModel().getValue("istravelers")) {
                    Set travelers = ((MulBasedataDynamicObjectCollection) newValue).stream().map(m -> m.get("fbasedataid_id")).collect(Collectors.toSet());
                    if (travelers.size() > 1 || travelers.size() == 1 && !(travelers.toArray()[0].equals(ErCommonUtils.getPk(this.getModel().getValue("applier"))))) {
                        parentModel.setValue("istravelers", "1");
                        parentView.updateView("istravelers");
                        this.getView().sendFormAction(parentView);
                    }
                }
                break;
            case "expenseitem":
                DynamicObject expenseitem = (DynamicObject) this.getModel().getValue("expenseitem", rowIndex);
                // A cleared item falls back to the generic icon path. Both paths are turned into
                // full URLs the same way, and the over-check flag is then set again from the item.
                String iconUrl = expenseitem == null ? "kingdee/er/images/er_tripitem_other_32_32.png" : expenseitem.getString("expenseitemiconmob");
                iconUrl = TripReqAndReimburseUtil.getTripItemIcon(RequestContext.get().getClientFullContextPath(), iconUrl);
                this.getModel().setValue("expenseitemiconmob", iconUrl, rowIndex);
                InvoiceUtils.setOverCheckByExpenseItem(this.getModel(), expenseitem, rowIndex, 0, true);
                break;
            case "orientryamount":
                orientryamountChange(this.getView(), valueSet[0]);
                break;
            case "orientryappamount":
                orientryAppAmountChange(this.getView(), e.getProperty().getName(), valueSet[0]);
                break;
            case "applier":
                if (newValue == null) {
                    break;
                }
                // A cleared applier is ignored. A new one resets the traveler defaults.
                TripBillTravelerUtils.initGetTravelerDefaultValue(this.getModel());
                break;
            default:
                break;
        }

    }

    public void refreshEntryEntity() {
        // The detail rows of the current trip row are read. A null or zero amount shows the
        // fill-in label instead of the amount, so an empty card invites input. For example, 0.00
        // shows the label, while 12.50 shows the amount.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (entryentity != null) {
            for (int i = 0; i < entryentity.size(); i++) {
                BigDecimal orientryamount = entryentity.get(i).getBigDecimal("orientryamount");
                CardEntry cardEntry = this.getView().getControl("entryentity");
                if (orientryamount == null || (orientryamount.compareTo(BigDecimal.ZERO) == 0)) {
                    cardEntry.setChildVisible(Boolean.FALSE, i, "orientryamount");
                    cardEntry.setChildVisible(Boolean.TRUE, i, "label_fillentity");
                } else {
                    cardEntry.setChildVisible(Boolean.FALSE, i, "label_fillentity");
                    cardEntry.setChildVisible(Boolean.TRUE, i, "orientryamount");
                }
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // The client can ask for the card visibility to be worked out again by sending this event
        // name.
        if (e.getName().equals("refreshEntryEntity")) {
            refreshEntryEntity();
        }
    }

    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        switch (actionId) {
            case "add_tripexpitemmob":
                Map<String, Object> returnIdData = (Map<String, Object>) event.getReturnData();
                if (returnIdData != null) {
                    Object tripExpenseItemId = returnIdData.get("selectedId");
                    // The new detail row is made current before the detail form opens, because
                    // openTripEntryEntity picks the row to edit from the current detail row index.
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
                    // Fills the row that was current when the card was clicked. beforeClick
                    // cancelled the card's own action and opened the picker in its place.
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                    this.getModel().setValue("expenseitem", tripExpenseItemId, rowIndex);
                }
                break;
            case "add_entryentity":
                // "add_entryentity" is the callback of the detail form, so its changes are shown
                // once it closes.
                this.getView().updateView("entryentity");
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
                // The parent's detail rows for this trip are compared with the new row's index. A
                // row appended at the end, such as index 3 when the parent trip has 3 detail rows,
                // is created in the parent too. Rows with lower indexes, such as those copied from
                // the parent, are not added again.
                DynamicObject tripentry = parentModel.getEntryEntity("tripentry").get(trueTripIndex);
                DynamicObjectCollection entryentities = tripentry.getDynamicObjectCollection("entryentity");
                if (e.getRowDataEntities()[0].getRowIndex() == entryentities.size()) {
                    // batchCreateNewEntryRow adds rows under the parent's current trip row, so
                    // that row is set to this trip first.
                    parentModel.setEntryCurrentRowIndex("tripentry", trueTripIndex);
                    parentModel.batchCreateNewEntryRow("entryentity", e.getRowDataEntities().length);
                    this.getView().sendFormAction(parentView);
                }
                for (RowDataEntity r : e.getRowDataEntities()) {
                    // Defaults are applied to every new row, mirrored or not, and the cards then
                    // show the amount or fill-in label again.
                    setExpenseEntryDefaultValue(this.getModel(), r.getRowIndex(), r.getParentRowIndex());
                }
                refreshEntryEntity();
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
                // The parent's current trip row must be this trip, because deleteEntryRows on the
                // nested "entryentity" acts on rows of the current trip. The rows at all the
                // deleted indexes are removed there, and the trip is refreshed and pushed to the
                // client.
                parentModel.setEntryCurrentRowIndex("tripentry", trueTripIndex);
                parentModel.deleteEntryRows("entryentity", e.getRowIndexs());
                parentView.updateView("tripentry", trueTripIndex);
                this.getView().sendFormAction(parentView);
                break;
            case "tripentry":
                // This view's one trip (operation deletetripentry) leaves the parent as well.
                this.getView().getParentView().getModel().deleteEntryRow("tripentry", InterTripUtils.getTrueTripIndex(this.getView()));
                this.getView().sendFormAction(this.getView().getParentView());
                break;
        }
    }

    public void openTripEntryEntity(OperationStatus status, Object tripExpenseItemId) {
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.setFormId("er_intertrip_detailentry");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        // Uses this view's own current trip row, which is the single trip it holds, not the
        // parent's trip index.
        int tripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
        DynamicObjectCollection tripEntries = this.getModel().getEntryEntity("tripentry");
        DynamicObject tripEntry = tripEntries.get(tripIndex);
        DynamicObjectCollection entryentity = tripEntry.getDynamicObjectCollection("entryentity");

        // A new detail row goes after the existing ones; otherwise the current row is opened
        int index = (status == OperationStatus.ADDNEW) ? entryentity.size() : this.getModel().getEntryCurrentRowIndex("entryentity");

        // The detail form gets the trip and row indexes, the "elementId" of the card and the
        // chosen item id. That id is null when an existing row is opened. Its close runs the
        // "add_entryentity" callback, which refreshes the detail rows.
        parameter.setCustomParam("tripIndex", tripIndex);
        parameter.setCustomParam("index", index);
        String elementId = (String) this.getView().getFormShowParameter().getCustomParam("elementId");
        parameter.setCustomParam("elementId", elementId);
        parameter.setStatus(status);
        parameter.setCustomParam("tripExpenseItemId", tripExpenseItemId);
        parameter.setCloseCallBack(new CloseCallBack(this, "add_entryentity"));
        this.getView().showForm(parameter);
    }


    /**
     * Registers the F7 select listeners of the entry cost department and cost company.
     *
     * @param view
     */
    private void setEntryCostDeptAndCostCompanyFilter(IFormView view) {
        IDataModel model = view.getModel();
        BasedataEdit entrycostDeptF7 = view.getControl("entrycostdept");
        if (entrycostDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(view.getModel());
            entrycostDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
        BasedataEdit entryCostCompanyF7 = view.getControl("entrycostcompany");

        // Both ids are read when the F7 opens, so the department the row holds then, after the
        // data is loaded or changed, limits the companies; with no department no limit is added.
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
            // Added whatever the department holds, so the cost company picker is always
            // single-select when it opens as a list.
            entryCostCompanyF7.addBeforeF7SelectListener(event -> {
                if (event.getFormShowParameter() instanceof ListShowParameter) {
                    ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
                    formShowParameter.setMultiSelect(false);
                }
            });
        }


    }

}
