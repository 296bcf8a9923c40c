/*
 * Links a reimbursement bill form to the invoice cloud. Form events go to one lazily created
 * CommonAction. Two pieces of state run across events. First, the page-cache click key ties the
 * toolbar item that opened the selection page to the closedCallBack that imports the result.
 * Second, beforeDeleteRow records the relations of the rows about to be deleted, and the paired
 * afterDeleteRow consumes and clears them. The import runs as closedCallBack, then queryInvoices,
 * executeProcess, createInvoiceContext, the service chain in runProcess, and finally the data and
 * view refresh.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceTypeGroup;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.AddInvoiceItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceExpenseMapServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.CompositeMappingItemService;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.invoice.InvoiceHelper;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.CheckStatus;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.plugin.action.CommonAction;
import kd.fi.er.formplugin.invoicecloud.v2.plugin.action.ReimburseBillInvoiceAction;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销单导入发票插件基类。
 *
 * Forwards the form's events to one CommonAction for the bill (cloud state, clicks, hyperlinks, checks,
 * field rules) and runs the import: invoices chosen on the invoice cloud's selection page (or
 * edited on its edit page) are read from the cloud and pass the import services in turn:
 * before-import, pre-handle, copy to BOs, create invoice rows, create expense (trip) rows, map
 * expense items, build trips. Each service is a hook that subclasses replace. When invoice or
 * expense rows are deleted, the other side follows: auto-matched bills adjust or delete the linked
 * rows, bills matched by hand drop the links.
 */
public abstract class AbstractImportInvoiceForReimPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimPlugin.class);

    /** Page cache key of the toolbar item that opened the invoice selection page. */
    public static final String CLICK_KEY_CACHE = "invoice_clickkey";

    /**
     * Built on first use by getCommonAction and kept for the life of the plugin instance; always
     * read it through that getter, because the field can still be null.
     */
    private CommonAction commonAction;
    /** The entry whose rows are being deleted, and their relations taken before the delete. */
    private String deletingEntry;
    /**
     * Keyed by the primary key of each deleted row. For invoice rows the value may be null when no
     * relation exists; it is non-null only between a beforeDeleteRow and its matching
     * afterDeleteRow.
     */
    private Map<Long, InvoiceRelation> deletingRelations;

    protected CommonAction getCommonAction() {
        if (commonAction == null) {
            // The action gets the plugin's runtime class name, so every subclass gets its own
            // action tied to its own class.
            commonAction = new ReimburseBillInvoiceAction(getView(), getClass().getName());
        }
        return commonAction;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
        // Registering these controls is what routes their clicks to click() and from there to
        // CommonAction.
        addClickListeners("lbl_invoicecount", "vectorapinvoice", "lab_delete_invoice", "lab_done_invoice", "vectorap111", "flex_arow111");
        AbstractGrid invoiceGrid = getControl("invoiceentry");
        // Forms without an invoice grid still work; they just get no hyperlink handling.
        if (invoiceGrid != null) {
            invoiceGrid.addHyperClickListener(this);
        }
    }

    /** 发票分录的超链接：发票号码、下载地址、账单池附件 */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        getCommonAction().invoiceHyperLinkClick(this, evt.getFieldName(), evt.getRowIndex());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getCommonAction().afterBindData(e);
        setDeleteAttachButtonVisible();
        // The enabled or disabled hooks run on every data bind, so subclasses can set up the view
        // for the current cost company.
        if (KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(getCostCompanyDO()))) {
            processWhenInvoiceIsEnable();
        } else {
            processWhenInvoiceIsDisable();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        getCommonAction().click(this, getView(), (Control) evt.getSource());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        getCommonAction().invoiceItemClick(this, evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        getCommonAction().beforeDoOperation(this, e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        getCommonAction().afterDoOperation(this, e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        getCommonAction().propertyChanged(e);
        InvoiceBillMappingType mappingType = getCommonAction().getFieldMappingType();
        // Only the first change is read; when the cost company is cleared the new value is null,
        // and the enable and disable hooks are then skipped.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (StringUtils.equals(e.getProperty().getName(), mappingType.costCompanyKey) && newValue != null) {
            if (KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(newValue))) {
                processWhenInvoiceIsEnable();
            } else {
                processWhenInvoiceIsDisable();
            }
            // After switching company, the automapinvoice toggle is re-evaluated against the
            // current invoice row count.
            updateAutomapinvoiceEnable();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        getCommonAction().afterAddRow(e);
    }

    /**
     * The selection page returns the serial numbers of the chosen invoices (under the click key
     * or the close-callback key); the edit page returns {oldSerialNo, serialNo}. Both are read
     * from the invoice cloud and imported, or replace the old invoice.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        getCommonAction().closedCallBack(this, e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A page closed without returning data imports nothing.
        if (returnData == null) {
            return;
        }
        if ("editinvoice".equals(actionId) && this instanceof InvoicePcClientInterface) {
            Map<?, ?> edited = (Map<?, ?>) returnData;
            // The edit page returns a map; only the new serial number is looked up, and the old
            // one identifies the invoice to replace.
            List<InvoiceVO> invoiceVOs = queryInvoices(Collections.singletonList(String.valueOf(edited.get("serialNo"))));
            // The list is empty when nothing is found or when queryInvoices has already shown a
            // cloud error, so no edit is applied.
            if (!invoiceVOs.isEmpty()) {
                ((InvoicePcClientInterface) this).editInvoice((String) edited.get("oldSerialNo"), invoiceVOs.get(0));
            }
        } else if (StringUtils.equalsAny(actionId, getCloseCallBackKey(), getClickKey())) {
            // A non-collection result is treated as comma-separated text; for example "A,,B"
            // splits to ["A","","B"] and the blank filter keeps A and B.
            Collection<?> chosen = returnData instanceof Collection ? (Collection<?>) returnData
                    : Arrays.asList(returnData.toString().split(","));
            List<String> serialNos = chosen.stream().map(String::valueOf).filter(StringUtils::isNotBlank).collect(Collectors.toList());
            if (!serialNos.isEmpty()) {
                executeProcess(queryInvoices(serialNos));
            }
        }
    }

    private List<InvoiceVO> queryInvoices(List<String> serialNos) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("serialNos", serialNos);
        // The cost company's primary key is passed as invoiceOrgId.
        param.put("invoiceOrgId", ErCommonUtils.getPk(getCostCompanyDO()));
        try {
            return InvoiceSwitchService.getInstanceService().queryInvoicesBySerialNos(getModel().getDataEntity(true), param);
        } catch (InvoiceCloudException e) {
            log.error(e);
            getView().showErrorNotification(e.getMessage());
            return Collections.emptyList();
        }
    }

    /** Takes the relations of the invoice or expense rows about to be deleted. */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryKey = e.getEntryProp().getName();
        // Deleting invoice rows puts the invoice at the centre, deleting rows of the action's
        // expense entry puts the expense at the centre, and deletes from any other entry are
        // ignored.
        RelationMainView mainView = "invoiceentry".equals(entryKey) ? RelationMainView.VIEW_INVOICE
                : entryKey.equals(getCommonAction().getEntryKey()) ? RelationMainView.VIEW_EXPENSE : null;
        if (mainView == null) {
            return;
        }
        if (mainView == RelationMainView.VIEW_INVOICE) {
            // Runs before the relations are read, while the invoice rows still exist.
            getCommonAction().beforeDeleteInvoice(getView(), e.getRowIndexs());
        }
        // Every deleted invoice is kept (its detail rows go with it); an expense row without
        // invoices has nothing to follow it.
        Map<Long, InvoiceRelation> relations = new LinkedHashMap<>();
        for (int rowIndex : e.getRowIndexs()) {
            // Relations are keyed by the row's primary key, not its index, because indexes shift
            // once the rows are removed.
            Long id = ErCommonUtils.getPk(getModel().getEntryRowEntity(entryKey, rowIndex).getPkValue());
            InvoiceRelation relation = InvoiceUtils2.getInvoiceRelation(getView(), mainView, id);
            if (relation != null || mainView == RelationMainView.VIEW_INVOICE) {
                relations.put(id, relation);
            }
        }
        // When nothing was recorded, the fields are left as they are and afterDeleteRow finds
        // nothing to do for this delete.
        if (relations.isEmpty()) {
            return;
        }
        deletingEntry = entryKey;
        deletingRelations = relations;
    }

    /** The other side follows the deleted invoice or expense rows. */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryKey = e.getEntryProp().getName();
        Map<Long, InvoiceRelation> relations = deletingRelations;
        // A delete on a different entry does not consume relations recorded for another entry.
        if (relations == null || !entryKey.equals(deletingEntry)) {
            return;
        }
        // Clearing before the follow-up actions means that any later delete starts fresh, while
        // the local variable keeps this delete's relations.
        deletingRelations = null;
        deletingEntry = null;
        // Row indexes and cached relations are out of date after the delete, so they are dropped
        // before the actions read them.
        InvoiceUtils2.clearIndexesCache(entryKey);
        InvoiceUtils2.clearCacheRelation();
        CommonAction action = getCommonAction();
        IFormView view = getView();
        if ("invoiceentry".equals(entryKey)) {
            // Auto-matched bills adjust the linked expense rows. Bills matched by hand remove the
            // relations and then the invoice item indexes.
            if (isAutoMapInvoice()) {
                action.deleteInvoiceItemAndAdjustExpense(view, relations);
            } else {
                action.deleteNonAutoInvoiceItemAndAdjustExpense(view, relations);
                action.deleteInvoiceItemIndexs(view, relations);
            }
            // The pool reimbursement amount is recalculated after either kind of invoice delete.
            action.calPoolReimburseAmountAfterDeleteInvoice(view, relations);
        } else {
            // With auto matching, the invoices mapped to the deleted expense rows are removed,
            // then the remaining invoice details are updated.
            if (isAutoMapInvoice()) {
                action.deleteMapInvoice(view, relations);
                action.updateInvoiceDetails_auto(view, relations);
            } else {
                action.deleteNonAutoRelationWhenDelExpense(view, relations);
                action.updateInvoiceDetails_nonauto(view, relations);
            }
            // The pool amount is recalculated for expense deletes on both the auto and manual
            // paths.
            action.calPoolReimburseAmountAfterDeleteExpense(view, relations);
        }
        // The count label, the collapse state of the invoice area and the expense amount are
        // refreshed after every delete that was handled.
        loadAfterProcessUpdateView();
    }

    /** 智能匹配发票：单据的 automapinvoice，没有该字段的单据按智能匹配处理 */
    protected boolean isAutoMapInvoice() {
        // A bill without the automapinvoice field is always treated as auto-matched.
        return getModel().getProperty("automapinvoice") == null || (Boolean) getModel().getValue("automapinvoice");
    }

    protected String getCloseCallBackKey() {
        // Matches the fallback key that ShowInvoiceCloudPageUtil uses when no click key is cached.
        return "selectinvoice";
    }

    /** The toolbar item that opened the selection page. */
    protected String getClickKey() {
        // Returns null when no toolbar item was recorded.
        return getPageCache().get(CLICK_KEY_CACHE);
    }

    protected void setClickKey(String clickKey) {
        getPageCache().put(CLICK_KEY_CACHE, clickKey);
    }

    /** 费用承担公司启用发票云时的处理，由子类实现 */
    protected void processWhenInvoiceIsEnable() {
    }

    /** 费用承担公司未启用发票云时的处理，由子类实现 */
    protected void processWhenInvoiceIsDisable() {
    }

    /** 批量删除附件按钮：费用承担公司启用发票云时显示 */
    protected void setDeleteAttachButtonVisible() {
        // The button's visibility follows the cost company's cloud setting each time this runs.
        getView().setVisible(KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(getCostCompanyDO())), "deleteattach");
    }

    /** 智能匹配发票开关：单据已有发票后不能再切换 */
    protected void updateAutomapinvoiceEnable() {
        if (getModel().getProperty("automapinvoice") != null) {
            // With 0 invoice rows the toggle is editable; once any invoice row exists it is
            // locked.
            getView().setEnable(getModel().getEntryRowCount("invoiceentry") == 0, "automapinvoice");
        }
    }

    protected DynamicObject getCostCompanyDO() {
        // The field name comes from the action's mapping type, so bills that store the cost
        // company under different keys all work.
        return (DynamicObject) getModel().getValue(getCommonAction().getFieldMappingType().costCompanyKey);
    }

    /** 费用承担公司的企业税号；未启用发票云时为 null */
    protected String getTaxRegNum() {
        return KingdeeInvoiceCloudConfig.getTaxRegNum(ErCommonUtils.getPk(getCostCompanyDO()));
    }

    /** 单据上发票云发票的序列号（可修改的新列表） */
    protected List<String> getAllSerialNos() {
        return InvoiceServiceHelper.getAllSerialNos(getModel());
    }

    /** 与费用明细自动匹配的发票分录 */
    protected List<DynamicObject> getInvoiceHeadDOsByItemEntryId(long itemEntryId) {
        return InvoiceUtils.getAutoInvoiceInfoByItemId(getModel(), itemEntryId);
    }

    /** 当前页面已有的发票：导入时跳过这些发票 */
    protected Set<String> getCurrentPageInvoiceSerialNos() {
        // Copied into a set so createInvoiceContext can check each imported invoice against it
        // quickly.
        return new HashSet<>(getAllSerialNos());
    }

    /** 费用（行程）明细所在的视图 */
    protected IFormView getExtView() {
        return getView();
    }

    /** 生成的费用明细日期取开票日期（否则取单据日期） */
    protected boolean isUseExpenseDate() {
        return true;
    }

    protected void buildInvoiceConfig(InvoiceContext invoiceContext) {
        Long costCompanyId = ErCommonUtils.getPk(getCostCompanyDO());
        invoiceContext.setMappingType(getCommonAction().getFieldMappingType());
        invoiceContext.setCostCompanyId(costCompanyId);
        // The auto-match flag is fixed into the context when the import starts, so all services in
        // one run see the same value.
        invoiceContext.setAutoMapInvoice(isAutoMapInvoice());
        invoiceContext.setUseExpenseDate(isUseExpenseDate());
    }

    protected BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // The default before-import step does nothing; subclasses replace it.
        return new DoNothingImpl(invoiceContext);
    }

    protected IInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new AddInvoiceItemServiceImpl(invoiceContext);
    }

    protected IInvoiceService getCopyInvoiceVoToBoServiceImpl(InvoiceContext invoiceContext) {
        return new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext);
    }

    protected CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceExpenseMapServiceImpl(invoiceContext);
    }

    protected IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateExpenseItemEntryServiceImpl(invoiceContext);
    }

    protected IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        // The services work on the full data entity of the bill.
        return new CompositeMappingItemService(invoiceContext, getModel().getDataEntity(true));
    }

    protected IInvoiceService getBuildTripAndMatchingInvoiceService(InvoiceContext invoiceContext) {
        // Trip building is a no-op by default; bills that have trips override this hook.
        return new DoNothingImpl(invoiceContext);
    }

    /** 导入发票 */
    protected void executeProcess(List<InvoiceVO> invoiceVOs) {
        runProcess(createInvoiceContext(invoiceVOs));
    }

    /** A context for importing the invoices, without those already on the page (a tip names them). */
    protected InvoiceContext createInvoiceContext(List<InvoiceVO> invoiceVOs) {
        InvoiceContext invoiceContext = new InvoiceContext();
        buildInvoiceConfig(invoiceContext);
        invoiceContext.setView(getView());
        invoiceContext.setExtView(getExtView());
        Set<String> onPage = getCurrentPageInvoiceSerialNos();
        // For example, with S1 already on the page and S1 and S2 imported, the tip names S1's
        // invoice number, not its serial number, and only S2 goes on.
        List<String> skipped = invoiceVOs.stream().filter(vo -> onPage.contains(vo.getSerialNo()))
                .map(InvoiceVO::getInvoiceNo).collect(Collectors.toList());
        if (!skipped.isEmpty()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("发票“%s”已在单据中，不再导入。",
                    "AbstractImportInvoiceForReimPlugin_3", "fi-er-formplugin"), String.join("、", skipped)));
        }
        // The kept invoices are added in their original order to the context's own list.
        invoiceVOs.stream().filter(vo -> !onPage.contains(vo.getSerialNo())).forEach(invoiceContext.getInvoiceVOs()::add);
        return invoiceContext;
    }

    /** Runs the import services on the context, then updates the data and the view. */
    protected void runProcess(InvoiceContext invoiceContext) {
        // When every invoice was skipped or none came back, nothing runs, including the cache and
        // view refresh.
        if (invoiceContext.getInvoiceVOs().isEmpty()) {
            return;
        }
        // Invoice type models are loaded once per run and shared with every service through the
        // context's db cache.
        invoiceContext.getDbCache().setInvoiceTypeGroup(new InvoiceTypeGroup(InvoiceTypeUtils.loadInvoiceModels()));
        try {
            // The steps run in this fixed order on the one shared context, so each step finds
            // whatever the earlier steps put there.
            getBeforeImportInvoiceServiceImpl(invoiceContext).process();
            getPreHandleInvoiceServiceImpl(invoiceContext).process();
            getCopyInvoiceVoToBoServiceImpl(invoiceContext).process();
            getCreateInvoiceService(invoiceContext).process();
            getCreateExpenseOrTripItemService(invoiceContext).process();
            getMappingItemImpl(invoiceContext).process();
            getBuildTripAndMatchingInvoiceService(invoiceContext).process();
        } catch (RuntimeException e) {
            log.error(e);
            getView().showErrorNotification(e.getMessage());
            return;
        }
        // The data is updated before the view, so the labels and amounts are computed from the
        // refreshed rows.
        loadAfterProcessUpdateData(invoiceContext);
        loadAfterProcessUpdateView();
    }

    /** 导入后更新数据：关联关系缓存失效，外币发票锁定多币别，智能匹配开关随发票锁定 */
    protected void loadAfterProcessUpdateData(InvoiceContext invoiceContext) {
        // Both index caches and the relation cache are invalidated, because the import added rows
        // to both entries.
        InvoiceUtils2.clearIndexesCache("invoiceentry");
        InvoiceUtils2.clearIndexesCache("invoiceitementry");
        InvoiceUtils2.clearCacheRelation();
        // Currency ids are collected into a set, so each currency is passed once whatever the
        // number of invoices.
        InvoiceUtils.lockCurrency(getView(), invoiceContext.getInvoiceEntryBOs().stream().map(InvoiceEntryBO::getCurrencyId)
                .collect(Collectors.toSet()));
        // Once invoices exist, the auto-match toggle becomes locked.
        updateAutomapinvoiceEnable();
    }

    /** 导入后更新界面：发票张数、发票区域展开、抵扣后金额 */
    protected void loadAfterProcessUpdateView() {
        InvoicePluginUtils.updateInvoiceLabel(getView());
        InvoiceHelper.setInvoiceContainCollapse(getView());
        CommonViewControlUtil.setExpenseAmount(getModel(), getView());
    }

    /** 发票查验信息：查验不通过的发票号码 */
    protected void updateInvoiceValidateSummary(IFormView view) {
        // Bills without a check-status field show no summary.
        if (view.getModel().getProperty("ie_validatest") == null) {
            return;
        }
        // Invoice numbers that failed the check are joined with a full-width comma, for example
        // "001，002".
        String notOkInvoiceNos = view.getModel().getEntryEntity("invoiceentry").stream()
                .filter(invoice -> CheckStatus.NOT_OK.getValue().equals(invoice.getString("ie_validatest")))
                .map(invoice -> invoice.getString("invoiceno")).collect(Collectors.joining("，"));
        Label label = view.getControl("invoice_validate_summary");
        if (label != null) {
            // With no failures the label is set to empty text, which clears any earlier summary.
            label.setText(StringUtils.isBlank(notOkInvoiceNos) ? "" : String.format(ResManager.loadKDString("发票“%1$s”%2$s",
                    "EM-D-623625", "fi-er-formplugin"), notOkInvoiceNos, ResManager.loadKDString("查验不通过。", "EM-D-514633", "fi-er-formplugin")));
        }
    }
}
