/*
 * Keeps shared invoice behaviour for bill forms that hold an invoice entry ("invoiceentry"), an
 * invoice detail entry ("invoiceitementry") and an expense or trip entry whose key each subclass
 * supplies through getEntryKey(). A form plugin forwards its events to one instance: bind data,
 * hyperlink and toolbar clicks, operations and property changes. The instance then reads and
 * writes the form model through formView or through the view it is handed. Invoice deletion runs a
 * fixed sequence: find the affected expense rows, build AdjustItemEntryModel values from the
 * remaining invoices, delete the detail rows, then hand the models to the subclass hooks
 * adjustItemEntry and afterDeleteAdjustEntry. Every row deletion here is followed by clearing the
 * InvoiceUtils2 index and relation caches, because the cached row indexes go stale once rows
 * shift. Invoice checking calls the invoice switch service one row at a time, writes the new
 * serial numbers back and saves the bill.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.business.utils.invoice.InvoiceHelper;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.CheckStatus;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.formplugin.billingpool.PoolAttachmentUtils;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.plugin.business.InvoiceCommonBusinessUtil;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.DeleteAttachmentByDeleteInvoiceUtil;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base for the bill-specific actions. Subclasses must supply the field mapping and the
 * expense entry key. Most lifecycle and deletion hooks are empty defaults, so a subclass only
 * overrides the steps its bill type needs.
 */
public abstract class CommonAction {

    private static final Log log = LogFactory.getLog(CommonAction.class);
    /**
     * The view that the property-change, validation and cost-company logic works on. Methods that
     * take their own view or plugin argument use that argument instead, so a single flow can touch
     * both.
     */
    protected IFormView formView;
    /**
     * Passed through unchanged as the "pluginName" entry of the parameter map sent to the invoice
     * check service.
     */
    protected String pluginName;

    public CommonAction(IFormView formView, String pluginName) {
        this.formView = formView;
        this.pluginName = pluginName;
    }

    /**
     * Supplies the field keys used throughout this class: costCompanyKey, companyKey, itemKey and
     * itemOffsetKey. Several property handlers return early when this is null.
     */
    public abstract InvoiceBillMappingType getFieldMappingType();

    /**
     * Key of the expense or trip entry. The adjust methods use it to map entry ids to expense
     * items, and oriApproveAmountChanged uses it to look up row indexes.
     */
    public abstract String getEntryKey();

    /**
     * The default returns a new, empty, mutable list, so callers may add to it without checking
     * for null.
     */
    public List<DynamicObject> getExpenseEntryDetails(IFormView view) {
        //各动作自行处理
        return new ArrayList<>();
    }

    /**
     * 填充完数据后的处理
     *
     * @param e
     */
    public void afterBindData(EventObject e) {
        // The invoice cloud flag, the delete-attachment button and the billing-pool controls are
        // set only when the bill has a cost company field and a value in it. The label and amount
        // display updates below run in every case.
        String costCompanyKey = getFieldMappingType().costCompanyKey;
        IDataModel model = formView.getModel();
        if (ErCommonUtils.hasProperties(model, new String[]{costCompanyKey})) {
            Object costCompany = model.getValue(costCompanyKey);
            if (costCompany != null) {
                //表头-费用承担公司
                boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(costCompany));
                //启用发票云
                setInvoiceCloudEnable(formView, invoiceIsEnabled);
                //删除附件
                formView.setVisible(invoiceIsEnabled, "deleteattach");
                //计费池
                InvoiceHelper.setBillingPoolBtn(formView);
                // The pool button and the pool field are refreshed right after the enable flag so
                // that their state matches the current cost company.
                InvoiceHelper.setBillingPoolField(formView);
            }
        }
        //处理发票收起展开字段值显示
        InvoicePluginUtils.updateInvoiceLabel(formView);
        //处理抵扣后金额字段显示
        CommonViewControlUtil.setExpenseAmount(formView.getModel(), formView);
        //处理收起展开字段显示
        InvoiceHelper.setInvoiceContainCollapse(formView);

        //移动端发票删除标签设置
        InvoicePluginUtils.updateInvoiceDeleteLabelMob(formView, false, true);
    }

    public void entryRowClick(RowClickEvent evt) {

    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void beforeDeleteInvoice(IFormView view, int[] rowIndexs) {
    }

    /**
     * Package-private hook that receives the models built by adjustAutoItemEntry or
     * adjustNonAutoItemEntry. The flag is false only in the non-auto supplement case worked out in
     * deleteNonAutoInvoiceItemAndAdjustExpense.
     */
    void adjustItemEntry(IFormView view, Map<Long, AdjustItemEntryModel> adjustModels, boolean needAdjustAmount) {
    }

    /**
     * Hook that runs last in both deletion flows, after the expense rows have been adjusted.
     * autoDeleteInvoiceExpenseItem also calls it.
     */
    void afterDeleteAdjustEntry(IFormView view) {

    }

    /**
     * Chooses the action from the clicked field name. For "invoiceno" the choice depends on where
     * that row's invoice came from.
     */
    public void invoiceHyperLinkClick(AbstractFormPlugin plugin, String fieldName, int rowIndex) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        InvoiceBillMappingType mappingType = getFieldMappingType();
        String costCompanyKey = mappingType.costCompanyKey;
        switch (fieldName) {
            case "invoiceno":
                // The "invoicefrom" value of the clicked row decides the target: the invoice cloud
                // viewer, the billing-pool bill, or the invoice download URL.
                String invoiceFrom = (String) model.getValue("invoicefrom", rowIndex);
                if (StringUtils.equals(invoiceFrom, InvoiceFrom.InvoiceCloud.getValue())
                        || StringUtils.equals(invoiceFrom, InvoiceFrom.Lingee.getValue())) {
                    //跳转到发票云页面
                    Object costCompany = model.getValue(costCompanyKey);
                    // Only the clicked row's serial number goes to the viewer, so it opens on that
                    // single invoice.
                    String serialNo = (String) model.getValue("serialno", rowIndex);
                    Set<String> serialNos = Sets.newHashSet(serialNo);
                    // Mobile views get the list page built from the cost company's cloud config.
                    // PC views get the PC list, which is given the cost company id.
                    if (view instanceof IMobileView) {
                        ShowInvoiceCloudPageUtil.showAllInvoiceList(plugin, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany)), serialNos);
                    } else {
                        ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(plugin, model, serialNos, ErCommonUtils.getPk(costCompany));
                    }
                } else if (StringUtils.equals(invoiceFrom, InvoiceFrom.ManualAdd.getValue())) {
                    //手工录入
                    if (model.getProperty("billingpoolid") != null) {
                        // A pool id of null or 0 means the manually added invoice has no
                        // billing-pool bill, so nothing opens.
                        Long poolId = (Long) model.getValue("billingpoolid", rowIndex);
                        if (poolId != null && poolId != 0) {
                            BillingPoolUtils.viewBillingPoolBill(view, poolId);
                        }
                    }
                } else if (StringUtils.equals(invoiceFrom, InvoiceFrom.PurReceipt.getValue())) {
                    // Purchase-receipt invoices open the "invaddr" URL, but only when the bill
                    // defines that field.
                    if (model.getProperty("invaddr") != null) {
                        Object url = model.getValue("invaddr", rowIndex);
                        openInvoiceUrl(view, url == null ? null : url.toString());
                    }
                }
                break;
            case "invaddr":
                Object url = model.getValue("invaddr", rowIndex);
                openInvoiceUrl(view, url == null ? null : url.toString());
                break;
            // Opens the pool attachment preview when the row has a real pool id. An id of null or
            // 0 shows a tip instead.
            case "poolattachment":
                if (model.getProperty("billingpoolid") != null) {
                    Long billingPoolId = (Long) model.getValue("billingpoolid", rowIndex);
                    if (billingPoolId != null && billingPoolId != 0) {
                        PoolAttachmentUtils.openAttachmentPreview(view, billingPoolId);
                    } else {
                        view.showTipNotification("no billingPool.");
                    }
                }
            default:
                break;
        }
    }

    /**
     * Handles control clicks. The cost company is read up front because both invoice-list cases
     * need its invoice cloud config.
     */
    public void click(AbstractFormPlugin plugin, IFormView view, Control source) {
        IDataModel model = view.getModel();
        InvoiceBillMappingType mappingType = getFieldMappingType();
        String costCompanyKey = mappingType.costCompanyKey;
        Object costCompany = model.getValue(costCompanyKey);
        String key = source.getKey();
        switch (key) {
            // Shows the invoice cloud list for every serial number that InvoiceServiceHelper
            // collects from the model.
            case "lbl_invoicecount":
                //所有发票
                List<String> serialNos = InvoiceServiceHelper.getAllSerialNos(model);
                ShowInvoiceCloudPageUtil.showAllInvoiceList(plugin, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany)), serialNos);
                break;
            case "vectorapinvoice":
                // Uses the current row of "invoiceentry" to open the list for just that one
                // invoice.
                int currentRowIndex = model.getEntryCurrentRowIndex("invoiceentry");
                String serialNo = (String) model.getValue("serialno", currentRowIndex);
                List<String> nowSerialNos = Lists.newArrayList(serialNo);
                ShowInvoiceCloudPageUtil.showAllInvoiceList(plugin, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany)), nowSerialNos);
                break;
            // Switches the mobile invoice list into delete mode (true). "lab_done_invoice" below
            // switches it back (false), the same state that afterBindData sets.
            case "lab_delete_invoice":
                //删除发票分录
                InvoicePluginUtils.updateInvoiceDeleteLabelMob(formView, true, true);
                break;
            case "lab_done_invoice":
                //删除发票分录(完成)
                InvoicePluginUtils.updateInvoiceDeleteLabelMob(formView, false, true);
                break;
            // Both control keys trigger the same vector toggle.
            case "vectorap111":
            case "flex_arow111":
                InvoicePluginUtils.setVector(formView);
                break;
        }
    }

    /**
     * Records in the cache whether attachments should be removed. afterDoOperation then reads this
     * back through afterOperationDeleteAttachment.
     */
    public void beforeDoOperation(AbstractFormPlugin plugin, BeforeDoOperationEventArgs evt) {
        DeleteAttachmentByDeleteInvoiceUtil.setCacheNeedAttachment(evt, plugin);
    }

    public void afterDoOperation(AbstractFormPlugin plugin, AfterDoOperationEventArgs eventArgs) {
        String opKey = eventArgs.getOperateKey();
        switch (opKey) {
            // The change-invoice confirmation closes this form only when the operation succeeded.
            // A failure leaves it open with its result.
            case "confirmchangeinvoice":
                OperationResult opResult = eventArgs.getOperationResult();
                if (opResult.isSuccess()) {
                    formView.close();
                }
                break;
            // Checks every invoice row that is not yet approved. The operation key is passed on as
            // the callback key for the service.
            case "validateallinvoice":
                validateAllInvoice(opKey);
                break;
            case "validateselectedinvoice":
                validateSelectedInvoice(opKey);
                break;
            default:
                break;
        }
        // Runs after every operation, whatever the key, so that the attachment deletion recorded
        // in beforeDoOperation is carried out.
        DeleteAttachmentByDeleteInvoiceUtil.afterOperationDeleteAttachment(eventArgs, plugin);
    }

    public void closedCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent closedCallBackEvent) {

    }

    /**
     * Toolbar-item version of click(). "viewinvoice" opens the PC list for all invoice rows, and
     * only when the bill has an invoice entry.
     */
    public void invoiceItemClick(AbstractFormPlugin plugin, ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        InvoiceBillMappingType mappingType = getFieldMappingType();
        switch (itemKey) {
            case "viewinvoice":
                //查看发票云发票
                if (model.getProperty("invoiceentry") != null) {
                    DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
                    Object costCompany = model.getValue(mappingType.costCompanyKey);
                    // Defaults to an immutable empty list, so with no invoice rows the viewer is
                    // opened with no serial numbers.
                    List<String> serialNos = Collections.emptyList();
                    if (invoiceEntry.size() != 0) {
                        serialNos = invoiceEntry.stream().map(invoice -> invoice.getString("serialno")).collect(Collectors.toList());
                    }
                    ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(plugin, model, serialNos, ErCommonUtils.getPk(costCompany));
                }
                break;
            case "lab_delete_invoice":
                //删除发票分录
                InvoicePluginUtils.updateInvoiceDeleteLabelMob(formView, true, true);
                break;
            case "lab_done_invoice":
                //删除发票分录(完成)
                InvoicePluginUtils.updateInvoiceDeleteLabelMob(formView, false, true);
                break;
            case "vectorap111":
            case "flex_arow111":
                InvoicePluginUtils.setVector(formView);
                break;
        }
    }

    /**
     * Every handler below is called on every change, and each one checks the property name itself.
     * The row index comes from the first ChangeData only, so all handlers work on that single row.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        //自动匹配发票是否改变
        autoMapInvoiceChanged(e, name, rowIndex);
        //费用承担公司是否改变
        costCompanyChanged(e, name, rowIndex);
        //公司是否改变
        companyChanged(e, name, rowIndex);
        //原始审批金额
        oriApproveAmountChanged(e, name, rowIndex);
        //发票币种
        invoiceCurrencyChanged(e, name, rowIndex);
        //汇率、汇率报价方式或发票金额变化时，修改币种金额
        linkCurrTotalAmount(e, name, rowIndex);
        //发票代扣代缴税额变化时，修改共享发票币种代扣代缴税额
        invoiceWithholdingTaxChanged(e, name, rowIndex);
        //当前报销金额
        currentReimburseAmountChanged(e, name, rowIndex);
        //多次报销
        multiReimburseChanged(e, name, rowIndex);

        // 购买方名称
        buyerNameChanged(e, name, rowIndex);
        // 销售方名称
        sellerNameChanged(e, name, rowIndex);
    }

    /**
     * When an invoice row's currency changes, this sets the row's exchange rate and quote type,
     * locks the currency, and sets whether the rate and shared-amount fields are enabled and
     * visible.
     */
    protected void invoiceCurrencyChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if (!"invoicecurrency".equals(name)) {
            return;
        }
        // 发票币种修改需要更改汇率
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        Object propNewValue = changeData.getNewValue();
        Object propOldValue = changeData.getOldValue();
        String entryName = changeData.getDataEntity().getDataEntityType().getName();
        IDataModel model = formView.getModel();
        // A new currency refreshes the rate from system parameters and locks that currency id.
        // Nothing happens when the bill has no "invexchangerate" field.
        if (propNewValue != null) {
            if (model.getProperty("invexchangerate") == null) {
                return;
            }
            refreshExchangeRate(model, (DynamicObject) propNewValue, "invexchangerate", "invexpquotetype", rowIndex);
            long pkValue = (long) ((DynamicObject) propNewValue).getPkValue();
            InvoiceUtils.lockCurrency(formView, Collections.singleton(pkValue));
        } else {
            // If the currency was cleared, the old value is written back and the rate is refreshed
            // from it, so the row never stays without a currency.
            model.setValue("invoicecurrency", propOldValue, rowIndex);
            if (model.getProperty("invexchangerate") == null) {
                return;
            }
            refreshExchangeRate(model, (DynamicObject) propOldValue, "invexchangerate", "invexpquotetype", rowIndex);
        }
        // 本位币
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        Long currencyId = ErCommonUtils.getPk(currency);
        if (null != currencyId) {
            // 判断是否需要禁用汇率或共享发票金额
            Long rowCurrencyId = ErCommonUtils.getPk(model.getValue("invoicecurrency", rowIndex));
            // The rate and shared-amount cells of this row are editable only when the row currency
            // differs from the bill currency. For example, bill currency id 1 and row currency id
            // 2 enables them; id 1 and id 1 disables them.
            formView.setEnable(!currencyId.equals(rowCurrencyId), rowIndex, "invexchangerate", "currtotalamount");

            // 如果所有发票币种都跟本位币一致隐藏汇率和共享发票金额字段
            DynamicObjectCollection entries = model.getEntryEntity(entryName);
            // The two fields are hidden only when this row matches the bill currency and every row
            // in the entry does too. Any mismatch, or an empty entry, makes them visible again.
            if (CollectionUtils.isNotEmpty(entries) && currencyId.equals(rowCurrencyId)) {
                boolean allSame = entries.stream().allMatch(item -> {
                    Long currId = ErCommonUtils.getPk(item.getDynamicObject("invoicecurrency"));
                    return currencyId.equals(currId);
                });
                if (allSame) {
                    formView.setVisible(false, "invexchangerate", "currtotalamount");
                }
            } else {
                formView.setVisible(true, "invexchangerate", "currtotalamount");
            }
        }
    }

    /**
     * 发票代扣代缴税额变化时刷新币种金额
     */
    protected void invoiceWithholdingTaxChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if ("invwithholdingtax".equalsIgnoreCase(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            AmountUtils.refreshCurrAmount(formView.getModel(), (BigDecimal) newValue,
                    "invcurwithholdingtax", "invexchangerate",
                    "invoicecurrency", "invexpquotetype", rowIndex);
        }
    }

    /**
     * 汇率、汇率报价方式或发票金额变化时刷新币种金额
     */
    protected void linkCurrTotalAmount(PropertyChangedArgs e, String name, int rowIndex) {
        if (!"invexchangerate".equals(name) && !"invexpquotetype".equals(name) && !"totalamount".equals(name)) {
            return;
        }
        IDataModel model = formView.getModel();
        // Each block checks that its field exists, because bill types define different subsets of
        // these amounts.
        if (model.getProperty("totalamount") != null) {
            BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount", rowIndex);
            AmountUtils.refreshCurrAmount(formView.getModel(), totalAmount, "currtotalamount", "invexchangerate",
                    "invoicecurrency", "invexpquotetype", rowIndex);
        }
        if (model.getProperty("invwithholdingtax") != null) {
            BigDecimal whTaxAmount = (BigDecimal) model.getValue("invwithholdingtax", rowIndex);
            AmountUtils.refreshCurrAmount(formView.getModel(), whTaxAmount, "invcurwithholdingtax", "invexchangerate",
                    "invoicecurrency", "invexpquotetype", rowIndex);
        }
        if (model.getProperty("invwithholdingtax") != null) {
            BigDecimal whTaxAmount = (BigDecimal) model.getValue("invwithholdingtax", rowIndex);
            AmountUtils.refreshCurrAmount(formView.getModel(), whTaxAmount, "invcurwithholdingtax", "invexchangerate",
                    "invoicecurrency", "invexpquotetype", rowIndex);
        }
        // The check is on the converted field "poolcurreimburseamount". The source value is read
        // from "poolreimburseamount" on the same row.
        if (model.getProperty("poolcurreimburseamount") != null) {
            BigDecimal finalReimburseAmount = (BigDecimal) model.getValue("poolreimburseamount", rowIndex);
            AmountUtils.refreshCurrAmount(model, finalReimburseAmount, "poolcurreimburseamount", "invexchangerate",
                    "invoicecurrency", "invexpquotetype", rowIndex);
        }
    }

    /**
     * 根据单据本币、发票币种获取汇率
     *
     * @param dataModel
     * @param entryCurrency
     * @param exchangeRateProp
     * @param quoteTypeProp
     * @param rowIndex
     */
    private void refreshExchangeRate(IDataModel dataModel, DynamicObject entryCurrency, String exchangeRateProp, String quoteTypeProp, int rowIndex) {
        BigDecimal exchangeRate = BigDecimal.ONE;
        String quoteType = "0";
        //单据本币
        DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
        //报销公司
        DynamicObject company = (DynamicObject) dataModel.getValue("company");
        //费用承担公司
        DynamicObject costCompany = (DynamicObject) dataModel.getValue(getFieldMappingType().costCompanyKey);
        Map<String, Object> exchangeRateAndQuoteType = null;
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();
            Long targetCurrencyId = (Long) currency.getPkValue();
            DynamicObject bill = dataModel.getDataEntity();
            // Looks up the rate and quote type from system parameters, using the company, the cost
            // company, a source-to-target currency pair, the bill and its "bizdate".
            exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(company),
                    ErCommonUtils.getPk(costCompany), srcCurrencyId, targetCurrencyId, bill, dataModel.getValue("bizdate"), 0);
            // A missing rate becomes ZERO and a missing quote type becomes "0", so the code below
            // never sees null.
            exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ZERO);
            quoteType = ObjectUtils.defaultIfNull((String) exchangeRateAndQuoteType.get("quoteType"), "0");
            // For two different currencies, a looked-up rate of exactly 1 is treated as missing
            // and set to null so that it must be entered by hand. A rate of 1 between the same
            // currency is kept.
            if (srcCurrencyId.compareTo(targetCurrencyId) != 0 && BigDecimal.ONE.compareTo(exchangeRate) == 0) {
                // 不同币种取到的汇率为1时置空, 需要手工维护
                exchangeRate = null;
            }
        }

        // The quote type is written before the rate, so the rate field is set last.
        if (StringUtils.isNotEmpty(quoteType)) {
            dataModel.setValue(quoteTypeProp, quoteType, rowIndex);
        }

        dataModel.setValue(exchangeRateProp, exchangeRate, rowIndex);
    }

    /**
     * 删除发票时，处理关联费用明细的数据
     *
     * @param deleteInvoiceRelationMap key=删除的发票id
     */
    public void deleteInvoiceItemAndAdjustExpense(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        IDataModel model = view.getModel();
        // The helper splits the affected expense entry ids into "deleteItemIds" (rows to remove)
        // and "adjustItemIds" (rows to recompute).
        Map<String, Set<Long>> updateItemMap = InvoiceCommonBusinessUtil.afterDeleteInvoiceUpdateItemMap(model, deleteInvoiceRelationMap);
        Set<Long> needDeleteItemEntryIds = updateItemMap.get("deleteItemIds");
        Set<Long> needAdjustItemEntryIds = updateItemMap.get("adjustItemIds");
        //执行删除报销单费用或行程明细等的工作
        deleteExpenseItem(view, needDeleteItemEntryIds);
        //执行调整报销单费用或行程明细等的工作
        Map<Long, AdjustItemEntryModel> adjustItemEntryModels = adjustAutoItemEntry(view, needAdjustItemEntryIds, deleteInvoiceRelationMap);
        //删除被删发票的发票明细
        deleteInvoiceItemIndexs(view, deleteInvoiceRelationMap);
        //调整删除发票后的费用明细分录
        adjustItemEntry(view, adjustItemEntryModels, true);
        //删除完费用明细后需要做的事情
        afterDeleteAdjustEntry(view);
    }

    /**
     * Handles deleted invoices that are linked to expenses by hand rather than by auto-matching.
     * It removes the links, rebuilds offset and invoice-number data for the linked expense rows,
     * and may leave their amounts unchanged.
     */
    public void deleteNonAutoInvoiceItemAndAdjustExpense(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        IDataModel model = view.getModel();
        boolean needAdjustAmount = true;
        // Amounts are kept (needAdjustAmount false) only when auto-matching is off, supplementing
        // invoices is allowed, and the bill status is "E", "F" or "G". If any of the three fields
        // is missing, the amounts are adjusted.
        if (model.getProperty("billstatus") != null && model.getProperty("automapinvoice") != null && model.getProperty("needsuppleinvoice") != null) {
            boolean automapinvoice = (Boolean) model.getValue("automapinvoice");//自动匹发票
            boolean suppleInvoice = (Boolean) model.getValue("needsuppleinvoice");//可以补发票
            Set canSupInvoiceStatus = Sets.newHashSet("E", "F", "G");
            String billStatus = (String) model.getValue("billstatus");
            // 非自动匹配发票并且可补发票模式下删除发票后不用调整报销金额
            if (!automapinvoice && suppleInvoice && canSupInvoiceStatus.contains(billStatus)) {
                needAdjustAmount = false;
            }
        }

        //执行删除非自动匹配发票关联关系的工作
        deleteNonAutoRelationWhenDelInvoice(view, deleteInvoiceRelationMap);

        // Gathers every expense entry id linked to any deleted invoice. Null relations and
        // relations without ids add nothing, and the set removes duplicates.
        Collection<InvoiceRelation> values = deleteInvoiceRelationMap.values();
        Set<Long> needAdjustItemEntryIds = new HashSet<>(values.size());
        for (InvoiceRelation value : values) {
            if (value != null && CollectionUtils.isNotEmpty(value.getOtherViewIds())) {
                needAdjustItemEntryIds.addAll(value.getOtherViewIds());
            }
        }

        //执行调整报销单费用或行程明细等的工作
        Map<Long, AdjustItemEntryModel> adjustItemEntryModels = adjustNonAutoItemEntry(view, needAdjustItemEntryIds, deleteInvoiceRelationMap);

        //调整删除发票后的费用明细分录
        adjustItemEntry(view, adjustItemEntryModels, needAdjustAmount);
        //删除完费用明细后需要做的事情
        afterDeleteAdjustEntry(view);
    }

    /**
     * 删除关联费用或行程的明细发票
     *
     * @param view
     * @param deleteExpenseRelationMap
     */
    public void deleteMapInvoice(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        Set<Long> deleteExpenseItemIds = deleteExpenseRelationMap.keySet();
        //用于根据删除的费用明细找到对应可以删除的发票
        Map<String, Set<Long>> updateInvoiceMap = InvoiceCommonBusinessUtil.afterDeleteItemUpdateInvoiceMap(model, deleteExpenseRelationMap);
        Set<Long> needDeleteInvoiceHeadIds = updateInvoiceMap.get("deleteInvoiceIds");
        //第一步:删除费用的时候同时删除对应的发票;
        if (!needDeleteInvoiceHeadIds.isEmpty()) {
            // Keeps only ids that are still present in the invoice entry, and turns them into row
            // indexes for deleteEntryRows.
            Set<Long> invoiceEntryIds = invoiceEntry.stream().filter(invoice -> needDeleteInvoiceHeadIds.contains(invoice.getPkValue())).map(invoice -> (Long) invoice.getPkValue()).collect(Collectors.toSet());
            int[] deleteInvoiceSeqs = InvoiceUtils2.getIndexes(model, "invoiceentry", invoiceEntryIds);

            if (deleteInvoiceSeqs.length != 0) {
                // With a grid, row selection is stopped around the delete and the selection is
                // then cleared with -1. Without a grid, for example when there is no view control,
                // the rows are simply deleted.
                EntryGrid entryGrid = view.getControl("invoiceentry");
                //有视图才处理
                if (entryGrid != null) {
                    entryGrid.setStopSelectRow(true);
                    model.deleteEntryRows("invoiceentry", deleteInvoiceSeqs);
                    entryGrid.setStopSelectRow(false);
                    entryGrid.selectRows(-1);
                } else {
                    model.deleteEntryRows("invoiceentry", deleteInvoiceSeqs);
                }
                // Both caches must be cleared after the delete, because the cached indexes and
                // relations refer to row positions that have just shifted.
                InvoiceUtils2.clearIndexesCache("invoiceentry");
                InvoiceUtils2.clearCacheRelation();
            }
        }
        // Second step: finds the detail rows whose "itementryid" belongs to a deleted expense,
        // whether or not their invoice was removed in the first step.
        DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");
        // 2.第二步:同步发票明细；
        //当前发票明细分录已删除费用明细的发票明细id，
        Set<Long> itemEntryIds = invoiceItemEntry.stream()
                .filter(invoiceItem -> deleteExpenseItemIds.contains(invoiceItem.getLong("itementryid")))
                .map(item -> (Long) item.getPkValue()).collect(Collectors.toSet());
        int[] deleteInvoiceItemSeqs = InvoiceUtils2.getIndexes(model, "invoiceitementry", itemEntryIds);

        if (deleteInvoiceItemSeqs.length != 0) {
            // The detail rows are deleted in the model's init mode, the same pattern used for
            // every other detail-row delete in this class.
            model.beginInit();
            model.deleteEntryRows("invoiceitementry", deleteInvoiceItemSeqs);
            model.endInit();
            InvoiceUtils2.clearIndexesCache("invoiceitementry");
            InvoiceUtils2.clearCacheRelation();
        }
    }

    /**
     * 更新被删除发票关联的发票明细
     */
    public void updateInvoiceDetails_auto(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        updateTaxDetails(view, deleteExpenseRelationMap);
    }

    /**
     * 更新被删除发票关联的发票明细--剩余发票的明细中是否被费用关联字段重置
     */
    public void updateInvoiceDetails_nonauto(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        updateIsMapExpense(view, deleteExpenseRelationMap);
        updateTaxDetails(view, deleteExpenseRelationMap);
    }

    /**
     * Does nothing unless the deductible setting is on. Otherwise it refreshes offset and
     * out-amount figures for the invoices linked to each deleted relation, using the bill type
     * taken from the entity id.
     */
    protected void updateTaxDetails(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
        if (!invoiceCloudDeductible) {
            return;
        }
        Collection<InvoiceRelation> values = deleteExpenseRelationMap.values();
        String entityId = view.getEntityId();
        BillExpenseInfoFildKeyType billType = ErEntityTypeUtils.getBillType(entityId);
        for (InvoiceRelation invoiceRelation : values) {
            Set<Long> invoiceHeadIds = invoiceRelation.getOtherViewIds();
            InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, invoiceHeadIds, billType);
        }
    }

    /**
     * 调整报销单分录
     */
    public Map<Long, AdjustItemEntryModel> adjustAutoItemEntry(IFormView view, Set<Long> needAdjustItemEntryIds, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        // An empty input returns a new mutable map rather than null, so callers can iterate over
        // the result without checking.
        if (needAdjustItemEntryIds.isEmpty()) {
            return new HashMap<>();
        }
        IDataModel model = view.getModel();
        InvoiceBillMappingType mappingType = getFieldMappingType();
        String itemKey = mappingType.itemKey;
        String offsetKey = mappingType.itemOffsetKey;
        // Maps each saved expense row's primary key to its expense item, the object under itemKey.
        // Unsaved rows, with a null or 0 key, are left out.
        Map<Object, DynamicObject> idItemMap = model.getEntryEntity(getEntryKey()).stream().filter(expenseItem -> expenseItem.getPkValue() != null && (long) expenseItem.getPkValue() != 0)
                .collect(HashMap::new, (map, item) -> map.put(item.getPkValue(), item.getDynamicObject(itemKey)), HashMap::putAll);

        Map<Long, AdjustItemEntryModel> adjustModelMap = Maps.newHashMapWithExpectedSize(needAdjustItemEntryIds.size());
        // This mode is read from the "costcompany" field directly. It decides below whether
        // non-deductible tax stays in taxAmount.
        boolean nonOffsetImportTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(ErCommonUtils.getPk(model.getValue("costcompany")));
        Set<Long> deleteInvoiceHeadIds = deleteInvoiceRelationMap.keySet();
        
        // Loaded once before the loop and reused to decide whether every remaining invoice is of a
        // special type.
        Set<String> specialInvoiceTypes = InvoiceTypeUtils.loadSpecialInvoiceTypes();

        for (Long itemId : needAdjustItemEntryIds) {
            // 该分录关联的所有发票,包含删除后的和删除的
            List<DynamicObject> allInvoiceInfo = InvoiceUtils.getAutoInvoiceInfoByItemId(model, itemId);
            // 该分录关联的所有发票明细,包含删除后的和删除的
            List<DynamicObject> allInvoiceItem = InvoiceUtils.getAutoInvoiceItemByItemId(model, itemId);
            // 该分录关联的未删除的发票数据
            List<DynamicObject> remainingInvoiceInfo = allInvoiceInfo.stream().filter(info -> !deleteInvoiceHeadIds.contains(info.getPkValue())).collect(Collectors.toList());
            // 该分录关联的已删除的发票发票明细数据
            List<DynamicObject> invoiceItems = allInvoiceItem.stream().filter(item -> deleteInvoiceHeadIds.contains(item.getLong("invoiceheadentryid"))).collect(Collectors.toList());
            // 该分录关联的未删除的发票发票明细数据
            List<DynamicObject> remainingInvoiceItem = allInvoiceItem.stream().filter(item -> !deleteInvoiceHeadIds.contains(item.getLong("invoiceheadentryid"))).collect(Collectors.toList());

            // ===========计算各种金额
            // 删除的发票明细的计入费用的金额合计
            BigDecimal excludeTaxAmount = invoiceItems.stream().map(invoiceItemDO -> invoiceItemDO.getBigDecimal("excludeamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // 删除的发票明细的税额合计
            BigDecimal taxAmount;
            // 剩余发票的税率
            BigDecimal taxRate = BigDecimal.ZERO;
            // 费用款项
            DynamicObject expenseItem = idItemMap.get(itemId);
            // 剩余发票可抵扣且该费用款项可抵扣时 offset=true
            boolean offset = false;
            // The offset is true only when the remaining invoices are offsettable and the expense
            // item's offset flag is set. If the item is not found, the offset stays false.
            Set<Long> invoiceHeadIds = remainingInvoiceInfo.stream().map(invoice -> (Long) invoice.getPkValue()).collect(Collectors.toSet());
            if (expenseItem != null) {
                offset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceHeadIds) && expenseItem.getBoolean(offsetKey);
            }
            // 可抵扣金额
            BigDecimal deductibleTax = InvoiceOffsetUtils.getOffsetInvoiceItem(invoiceItems.stream()).map(invoiceItemDO -> invoiceItemDO.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

            // ===========计算发票号和发票代码、计算税额、计算税率
            String invoiceNo = "";
            String invoiceCode = "";
            // Example with deleted details that have excluded amounts 100 and 50 and taxes 13
            // (offsettable) and 3 (not). This mode gives tax 16 and excluded 150. The other mode
            // gives tax 13 and excluded 153. Both total 166.
            if (nonOffsetImportTaxAmount) {
                // 税额合计 = 删除的发票明细的税额合计
                taxAmount = invoiceItems.stream().map(invoiceItemDO -> invoiceItemDO.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // 税率 = 剩余发票明细的税率只有一个时取该税率，否则为 0
                Set<BigDecimal> taxRateSet = remainingInvoiceItem.stream().map(item -> item.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet());
                // The tax rate is set only when exactly one distinct rate remains. Mixed rates or
                // no remaining details leave it at ZERO.
                if (taxRateSet.size() == 1) {
                    taxRate = taxRateSet.iterator().next();
                }
            } else {
                // 税额合计 = 可抵扣税额
                taxAmount = InvoiceOffsetUtils.getOffsetInvoiceItem(invoiceItems.stream()).map(invoiceItemDO -> invoiceItemDO.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                // 部分发票的税额不参与抵扣时，不参与抵扣的发票的税额合计 - 走计入费用的金额
                BigDecimal notOffsetTaxAmount = InvoiceOffsetUtils.getNotOffsetInvoiceItem(invoiceItems.stream()).map(invoiceItemDO -> invoiceItemDO.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                // Non-offsettable tax is counted as part of the expense amount, so taxAmount +
                // excludeTaxAmount still covers all deleted tax.
                excludeTaxAmount = excludeTaxAmount.add(notOffsetTaxAmount);

                // 税率 = 剩余可抵扣发票明细的税率只有一个时取该税率，否则为 0
                Set<BigDecimal> taxRateSet = InvoiceOffsetUtils.getOffsetInvoiceItem(remainingInvoiceItem.stream()).map(item -> item.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet());
                if (taxRateSet.size() == 1) {
                    taxRate = taxRateSet.iterator().next();
                }
            }

            // 剩余发票的发票号、发票代码（多张以','隔开）
            List<String> invoiceNos = new ArrayList<>(remainingInvoiceInfo.size());
            List<String> invoiceCodes = new ArrayList<>(remainingInvoiceInfo.size());
            BigDecimal airportConstructionFee = BigDecimal.ZERO;

            Set<Long> remainInvoiceTypeIds = new HashSet<>(4);
            DynamicObject firstRemainingInvoiceType = null;
            Set<String> remainGoodsNames = new HashSet<>(4);

            // Starts true only if some invoices remain. With none left, the special flag is false.
            boolean isAllSpecial = !remainingInvoiceInfo.isEmpty();

            // A single pass over the remaining invoices gathers their numbers, codes, airport
            // fees, type ids, goods names and the special check.
            for (DynamicObject invoiceHeadDO : remainingInvoiceInfo) {
                invoiceNos.add(invoiceHeadDO.getString("invoiceno"));
                invoiceCodes.add(invoiceHeadDO.getString("invoicecode"));

                // Null airport fees are skipped, so the sum never fails on missing values.
                BigDecimal fee = invoiceHeadDO.getBigDecimal("invoiceairportconstfee");
                if (fee != null) {
                    airportConstructionFee = airportConstructionFee.add(fee);
                }
                DynamicObject invoiceTypeDO = invoiceHeadDO.getDynamicObject("invoicetypeid");
                Long typeId = ErCommonUtils.getPk(invoiceTypeDO);
                // Invoices without a type id are ignored. The first typed invoice is kept so that
                // its id and number can be used when only one type remains.
                if (typeId != null) {
                    remainInvoiceTypeIds.add(typeId);
                    if (firstRemainingInvoiceType == null) {
                        firstRemainingInvoiceType = invoiceTypeDO;
                    }
                }

                String gName = invoiceHeadDO.getString("invoicegoodsname");
                if (StringUtils.isNotBlank(gName)) {
                    remainGoodsNames.add(gName);
                }
                // Once one invoice type is not in the special set, the flag stays false and later
                // invoices are not checked.
                if (isAllSpecial) {
                    String invoiceType = invoiceHeadDO.getString("invoicetype");
                    if (!specialInvoiceTypes.contains(invoiceType)) {
                        isAllSpecial = false;
                    }
                }
            }

            // 发票号及发票代码
            invoiceNo = String.join(",", invoiceNos);
            invoiceCode = String.join(",", invoiceCodes);

            // 剩余发票的座位等级
            Map<String, List<String>> seatGrade = ReimburseUtils.getSeatGrade(remainingInvoiceInfo);

            AdjustItemEntryModel adjustModel = new AdjustItemEntryModel();
            adjustModel.setEntryId(itemId);
            // The total is the tax plus the excluded amount of the deleted invoices. It measures
            // what was removed, not what remains.
            adjustModel.setTotalAmount(taxAmount.add(excludeTaxAmount));
            adjustModel.setTaxRate(taxRate);
            adjustModel.setTaxAmount(taxAmount);
            adjustModel.setExcludeTaxAmount(excludeTaxAmount);
            adjustModel.setOffset(offset);
            adjustModel.setDeductibleTax(deductibleTax);
            adjustModel.setUnionInvoiceNo(invoiceNo);
            adjustModel.setUnionInvoiceCode(invoiceCode);
            adjustModel.setSeatGrade(seatGrade);
            adjustModel.setAirportConstructionFee(airportConstructionFee);
            // The invoice type id and number are set only when all typed remaining invoices share
            // one type.
            if (remainInvoiceTypeIds.size() == 1 && firstRemainingInvoiceType != null) {
                adjustModel.setInvoiceTypeId(ErCommonUtils.getPk(firstRemainingInvoiceType));
                adjustModel.setInvoiceTypeNo(firstRemainingInvoiceType.getString("number"));
            }
            // The goods name is set only when exactly one distinct non-blank name remains.
            // Otherwise the model keeps its default.
            if (remainGoodsNames.size() == 1) {
                adjustModel.setGoodsName(remainGoodsNames.iterator().next());
            }

            adjustModel.setSpecialType(isAllSpecial);

            adjustModelMap.put(itemId, adjustModel);
        }
        // adjustModelMap key 为费用分录id，value 为该费用分录剩余发票的一些详情
        return adjustModelMap;
    }

    /**
     * 调整非自动匹配发票报销单分录的抵扣信息
     */
    public Map<Long, AdjustItemEntryModel> adjustNonAutoItemEntry(IFormView view, Set<Long> needAdjustItemEntryIds, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        if (needAdjustItemEntryIds.isEmpty()) {
            return new HashMap<>();
        }
        IDataModel model = view.getModel();
        InvoiceBillMappingType mappingType = getFieldMappingType();
        String itemKey = mappingType.itemKey;
        String offsetKey = mappingType.itemOffsetKey;

        Map<Object, DynamicObject> idItemMap = new HashMap<>();
        // With no itemKey or no expense entry the map stays empty, so the item-based offset check
        // below is skipped.
        if (StringUtils.isNotEmpty(itemKey)) {
            DynamicObjectCollection expenseEntry = model.getEntryEntity(getEntryKey());
            if (expenseEntry != null) {
                idItemMap = expenseEntry.stream().filter(expenseItem -> expenseItem.getPkValue() != null && (long) expenseItem.getPkValue() != 0)
                        .collect(HashMap::new, (map, item) -> map.put(item.getPkValue(), item.getDynamicObject(itemKey)), HashMap::putAll);
            }
        }
        Map<Long, AdjustItemEntryModel> adjustModelMap = new HashMap<>(needAdjustItemEntryIds.size());

        Set<String> specialInvoiceTypes = InvoiceTypeUtils.loadSpecialInvoiceTypes();
        
        for (Long itemId : needAdjustItemEntryIds) {
            AdjustItemEntryModel adjustModel = new AdjustItemEntryModel();
            // 获取费用分录关联的发票
            List<DynamicObject> invoiceEntryInfo = InvoiceUtils.getNonAutoInvoiceInfoByItemId(model, itemId);
            DynamicObject expenseItem = idItemMap.get(itemId);
            // The offset defaults to true. It stays true when the row has no linked invoices or
            // when its expense item is not found.
            boolean offset = true;

            boolean isAllSpecial = !invoiceEntryInfo.isEmpty();

            Set<Long> invoiceHeadIds = new HashSet<>(invoiceEntryInfo.size());
            List<String> invoiceNos = new ArrayList<>(invoiceEntryInfo.size());
            List<String> invoiceCodes = new ArrayList<>(invoiceEntryInfo.size());
            Set<Long> invoiceTypeIds = new HashSet<>(4);
            DynamicObject firstInvoiceType = null;

            Set<String> goodsNames = new HashSet<>(4);

            for (DynamicObject invoice : invoiceEntryInfo) {
                invoiceHeadIds.add((Long) invoice.getPkValue());
                invoiceNos.add(invoice.getString("invoiceno"));
                invoiceCodes.add(invoice.getString("invoicecode"));

                // The type is read from "invoicetypeid" when the invoice has that property, and
                // from "invoicetype" otherwise.
                DynamicObject invoiceTypeDO = ErCommonUtils.hasProperties(invoice, new String[]{"invoicetypeid"}) ? invoice.getDynamicObject("invoicetypeid") : invoice.getDynamicObject("invoicetype");
                Long typeId = ErCommonUtils.getPk(invoiceTypeDO);
                if (typeId != null) {
                    invoiceTypeIds.add(typeId);
                    if (firstInvoiceType == null) {
                        firstInvoiceType = invoiceTypeDO;
                    }
                }

                String gName = invoice.getString("invoicegoodsname");
                if (StringUtils.isNotBlank(gName)) {
                    goodsNames.add(gName);
                }
                if (isAllSpecial) {
                    String invoiceType = invoice.getString("invoicetype");
                    if (!specialInvoiceTypes.contains(invoiceType)) {
                        isAllSpecial = false;
                    }
                }
            }

            // With an offset key, both the invoices and the expense item must be offsettable.
            // Without one, only the invoices decide.
            if (CollectionUtils.isNotEmpty(invoiceHeadIds)) {
                if (StringUtils.isNotEmpty(offsetKey)) {
                    // 费用分录可抵扣
                    if (expenseItem != null) {
                        offset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceHeadIds) && expenseItem.getBoolean(offsetKey);
                    }
                } else {
                    offset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceHeadIds);
                }
            }
            adjustModel.setOffset(offset);

            // 发票号及发票代码（多张以','隔开）
            adjustModel.setUnionInvoiceNo(String.join(",", invoiceNos));
            adjustModel.setUnionInvoiceCode(String.join(",", invoiceCodes));

            if (invoiceTypeIds.size() == 1 && firstInvoiceType != null) {
                adjustModel.setInvoiceTypeId(ErCommonUtils.getPk(firstInvoiceType));
                adjustModel.setInvoiceTypeNo(firstInvoiceType.getString("number"));
            }
            if (goodsNames.size() == 1) {
                adjustModel.setGoodsName(goodsNames.iterator().next());
            }

            adjustModel.setSpecialType(isAllSpecial);

            // An expense row left with no linked invoices is marked as a manual item.
            if (invoiceEntryInfo.isEmpty()) {
                adjustModel.setItemFrom(ItemFrom.Manual.getValue());
            }
            adjustModelMap.put(itemId, adjustModel);
        }
        // adjustModelMap key 为费用分录id，value 为该费用分录剩余发票的一些详情
        return adjustModelMap;
    }

    public void updateGoodsName(IFormView view) {
    }

    /**
     * Only re-enables "iscurrency", and only when the bill has no auto-match mappings left. It
     * never disables the field.
     */
    public void unLockHeadIsCurrency(IFormView view) {
        Map<Long, Set<Long>> mapInfo = InvoiceUtils.autoMapInvoiceMappingInfo(view.getModel().getDataEntity());
        if (mapInfo.isEmpty()) {
            //若没有匹配关系，则开放编辑
            view.setEnable(Boolean.TRUE, "iscurrency");
        }
    }

    /**
     * 删除报销单费用或行程明细等的工作，由子类实现
     *
     * @param view
     * @param needDeleteItemEntryIds
     */
    void deleteExpenseItem(IFormView view, Set<Long> needDeleteItemEntryIds) {
    }

    /**
     * 删除发票明细分录中对应的行，按照发票id来删除
     *
     * @param view
     * @param deleteInvoiceRelationMap key=发票id，value=同步到费用等视图的其他发票关联关系
     */
    public void deleteInvoiceItemIndexs(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        // Collects the positions of detail rows whose "invoiceheadentryid" is one of the deleted
        // invoice ids. The set ignores duplicate positions.
        Set<Integer> delInvoiceItemIndex = new HashSet<>();
        Set<Long> invoiceHeadIds = deleteInvoiceRelationMap.keySet();
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");
        for (int i = 0; i < invoiceItemEntry.size(); i++) {
            long invoiceHeadId = invoiceItemEntry.get(i).getLong("invoiceheadentryid");
            if (invoiceHeadIds.contains(invoiceHeadId)) {
                delInvoiceItemIndex.add(i);
            }
        }
        // Deletes in init mode and then clears the detail caches, because positions after the
        // deleted rows shift.
        if (!delInvoiceItemIndex.isEmpty()) {
            model.beginInit();
            model.deleteEntryRows("invoiceitementry", delInvoiceItemIndex.stream().mapToInt(Integer::intValue).toArray());
            model.endInit();
            InvoiceUtils2.clearIndexesCache("invoiceitementry");
            InvoiceUtils2.clearCacheRelation();
        }
    }

    /**
     * 如果当前公司未启用发票云，清除发票关联的费用明细相关数据
     *
     * @param view
     */
    public void autoDeleteInvoiceExpenseItem(IFormView view) {
        // Only runs the subclass cleanup hook. The invoice rows themselves are removed in
        // autoDeleteInvoice.
        afterDeleteAdjustEntry(view);
    }

    /**
     * 如果当前公司未启用发票云，清除发票相关数据
     *
     * @param view
     */
    public void autoDeleteInvoice(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty("invoiceentry") != null) {
            DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
            // The tip appears whenever the invoice entry has rows, even if none of them will be
            // removed.
            if (invoiceEntry.size() > 0) {
                //切换后的费用承担公司未启用发票云，即将清除发票相关信息。
                view.showTipNotification(ResManager.loadKDString("切换后的费用承担公司未启用发票云，即将清除发票相关信息。", "CommonAction_2", "fi-er-formplugin"));
            }

            // Only rows whose "invoicefrom" equals the invoice cloud source are deleted. Rows from
            // other sources stay on the bill.
            Set<Long> invoiceEntryIds = invoiceEntry.stream().filter(invoice -> ItemFrom.InvoiceCloud.getValue().equals(invoice.getString("invoicefrom"))).map(invoice -> (Long) invoice.getPkValue()).collect(Collectors.toSet());
            int[] deleteIndexs = InvoiceUtils2.getIndexes(model, "invoiceentry", invoiceEntryIds);
            if (deleteIndexs.length > 0) {
                model.deleteEntryRows("invoiceentry", deleteIndexs);
                //发票可能有删除，得清除缓存
                InvoiceUtils2.clearIndexesCache("invoiceentry");
                InvoiceUtils2.clearCacheRelation();
            }
        }
    }

    /**
     * Writes the enable flag to "isenableinvoice" if the bill has it, otherwise to
     * "invoicecloudenable". If neither exists, nothing is written.
     */
    public void setInvoiceCloudEnable(IFormView view, boolean isEnable) {
        IDataModel model = view.getModel();
        String enableKey = "";
        if (model.getProperty("isenableinvoice") != null) {
            enableKey = "isenableinvoice";
        } else if (model.getProperty("invoicecloudenable") != null) {
            enableKey = "invoicecloudenable";
        }
        if (model.getProperty(enableKey) != null && StringUtils.isNotEmpty(enableKey)) {
            model.setValue(enableKey, isEnable);
        }
    }

    /**
     * 删除费用承担公司未启动发票云的情况下相关数据
     */
    public void processWhenInvoiceIsDisable(IFormView view) {
        // The expense cleanup hook runs before the invoice rows are deleted, and the "viewinvoice"
        // item is hidden afterwards.
        autoDeleteInvoiceExpenseItem(view);
        autoDeleteInvoice(view);
        view.setVisible(Boolean.FALSE, "viewinvoice");
    }

    public void processWhenBillingPoolDisable(IFormView view) {
        DeleteBillingPoolInvoice(view);
    }

    public void DeleteBillingPoolInvoice(IFormView view) {
        //计费池停用或功能关闭，删除计费池关联的发票
        IDataModel model = view.getModel();
        // Returns quietly when there is no invoice entry, the entry is empty, or its rows have no
        // "ispool" field.
        if(!ErCommonUtils.hasProperties(model, new String[]{"invoiceentry"})){return;}
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        if(CollectionUtils.isEmpty(invoiceEntry)){return;}
        if(!ErCommonUtils.hasProperties(invoiceEntry,new String[]{"ispool"})){return;}
        // Selects the rows flagged "ispool", turns their primary keys into row indexes, deletes
        // those rows and clears the cached row indexes and relations.
        Set<Long> ids = invoiceEntry.stream().filter(invoice -> invoice.getBoolean("ispool")).map(invoice -> ErCommonUtils.getPk(invoice.getPkValue())).collect(Collectors.toSet());
        int[] indexes = InvoiceUtils2.getIndexes(model, "invoiceentry", ids);
        if (indexes != null && indexes.length > 0) {
            model.deleteEntryRows("invoiceentry", indexes);
            InvoiceUtils2.clearIndexesCache("invoiceentry");
            InvoiceUtils2.clearCacheRelation();
        }
    }

    /**
     * 删除费用时维护非自动匹配发票的关联关系，由子类实现
     *
     * @param view                     当前视图view
     * @param deleteExpenseRelationMap 删除的费用与发票的关联关系
     */
    public void deleteNonAutoRelationWhenDelExpense(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {

    }

    /**
     * 删除非自动匹配关联单据的发票时维护费用等关联视图的关联关系，由子类实现
     *
     * @param view                        当前视图view
     * @param deleteInvoiceRelationMap    Map<Long, InvoiceRelation>  key=发票id，value=同步到费用等视图的其他关联发票关系
     */
    public void deleteNonAutoRelationWhenDelInvoice(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {

    }

    /**
     * 更新参照费用按钮属性（是否已被费用关联）
     */
    public void updateIsMapExpense(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        // Flattens the invoice ids of every deleted relation into one set. If no invoice was
        // affected, the method returns.
        Collection<InvoiceRelation> values = deleteExpenseRelationMap.values();
        //扁平化
        Set<Long> invoiceHeadIds = values.stream().flatMap(invoiceRelation -> invoiceRelation.getOtherViewIds().parallelStream())
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(invoiceHeadIds)) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        //可能通用报销等无属性
        if (invoiceEntry.getDynamicObjectType().getProperty("ismapexpense") == null) {
            return;
        }
        Set<Long> invoiceEntryIds = invoiceEntry.stream()
                .filter(invoice -> invoiceHeadIds.contains(invoice.getPkValue())).map(invoice -> (Long) invoice.getPkValue()).collect(Collectors.toSet());
        int[] seqs = InvoiceUtils2.getIndexes(model, "invoiceentry", invoiceEntryIds);
        // Cached map from invoice id to the expense ids it is manually linked to. It is read after
        // the deletions, so it shows the links that remain.
        Map<Long, Set<Long>> nonAutoMapItemMappingInfo = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
        for (Integer seq : seqs) {
            DynamicObject invoice = invoiceEntry.get(seq);
            Object pkValue = invoice.getPkValue();
            Set<Long> expenseIds = nonAutoMapItemMappingInfo.get(pkValue);
            // "0" marks an invoice with no remaining expense link, and "1" marks one that still
            // has at least one.
            if (CollectionUtils.isEmpty(expenseIds)) {
                model.setValue("ismapexpense", "0", seq);
            } else {
                model.setValue("ismapexpense", "1", seq);
            }
        }
    }

    protected void autoMapInvoiceChanged(PropertyChangedArgs e, String name, int rowIndex) {
        ChangeData[] changeSet = e.getChangeSet();
        changeSet[0].getNewValue();

        InvoiceBillMappingType mappingType = getFieldMappingType();
        if (mappingType == null) {
            return;
        }

        if (StringUtils.equals(name, "automapinvoice")) {
        }

    }

    /**
     * Runs only when the changed field is the mapped cost company and its new value is not null.
     * It re-applies invoice cloud and billing-pool settings for that company.
     */
    protected void costCompanyChanged(PropertyChangedArgs e, String name, int rowIndex) {
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();

        InvoiceBillMappingType mappingType = getFieldMappingType();
        if (mappingType == null) {
            return;
        }

        if (StringUtils.equals(name, mappingType.costCompanyKey) && newValue != null) {
            /* 费用承担公司改变时,需要重新判断是否启用发票云 */
            Long costCompanyId = ErCommonUtils.getPk(newValue);
            boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(costCompanyId);
            // 启用或者停用发票云
            setInvoiceCloudEnable(formView, invoiceIsEnabled);
            // 设置发票上传删除按钮是否显示
            formView.setVisible(invoiceIsEnabled, "deleteattach");

            // An enabled company refreshes buyer name and tax number checks on the invoices. A
            // disabled one clears invoice cloud data and hides the viewer.
            if (invoiceIsEnabled) {
                //如果启用了发票云,更新合法性校验内容
                updateInvoiceValidateInfo(formView, costCompanyId);
            } else {
                /* 费用承担公司未启动发票云，删除费用和发票相关数据 */
                processWhenInvoiceIsDisable(formView);
            }
            //费用承担公司修改匹配发票
            InvoiceUtils.changeAutoInvoice(formView.getModel(), formView, costCompanyId);
            //费用承担公司变更,判断是否启用计费池
            List<BillingPoolConfigModel> poolConfigModels = BillingPoolConfigUtils.queryPoolConfigs(costCompanyId);
            // With no billing-pool config for the company, pool-sourced invoice rows are deleted.
            if (CollectionUtils.isEmpty(poolConfigModels)) {
                processWhenBillingPoolDisable(formView);
            }
            //设置计费池按钮
            InvoiceHelper.setBillingPoolBtn(formView);
        }
    }

    protected void companyChanged(PropertyChangedArgs e, String name, int rowIndex) {
        ChangeData[] changeSet = e.getChangeSet();
        changeSet[0].getNewValue();
        InvoiceBillMappingType mappingType = getFieldMappingType();
        if (mappingType == null) {
            return;
        }
        // A change of the mapped company re-reads whether tax and tax rate may be edited.
        if (StringUtils.equals(name, mappingType.companyKey)) {
            updateTaxAmountEditable();
        }
    }

    /**
     * Writes the "id" of the given object, or null, into the cell and refreshes it on screen. If
     * the property does not exist, it does nothing.
     */
    protected void setValueIfExistInit(IDataModel dataModel, String property, DynamicObject value, int rowIndex) {
        if (dataModel.getProperty(property) != null) {
            dataModel.setValue(property, value == null ? null : value.get("id"), rowIndex);
            formView.updateView(property, rowIndex);
        }
    }

    /**
     * Same write-and-refresh as above, but with a plain value. A missing property is ignored.
     */
    protected void setValueIfExist(IDataModel dataModel, String property, Object value, int rowIndex) {
        if (dataModel.getProperty(property) != null) {
            dataModel.setValue(property, value, rowIndex);
            formView.updateView(property, rowIndex);
        }
    }

    /**
     * Variant for sub-entry cells, addressed by row index and parent row index.
     */
    protected void setValueIfExist(IDataModel dataModel, String property, Object value, int rowIndex, int parentIndex) {
        if (dataModel.getProperty(property) != null) {
            dataModel.setValue(property, value, rowIndex, parentIndex);
            formView.updateView(property, rowIndex, parentIndex);
        }
    }

    /**
     * name1 属性变化时，将新值的名称填入 name2 属性
     */
    protected void valueChanged(PropertyChangedArgs e, String name, int rowIndex, String name1, String name2) {
        if (name1.equals(name)) {
            IDataModel model = formView.getModel();
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            String nameStr = "";
            if (newValue != null) {
                // [新值]名字
                boolean hasProperty = newValue.getDataEntityType().getProperties().containsKey("name");
                if (hasProperty) {
                    nameStr = newValue.getString("name");
                }
            }
            // The write happens in init mode and is followed by updateView, so the screen shows
            // the value written there.
            model.beginInit();
            model.setValue(name2, nameStr, rowIndex);
            model.endInit();
            formView.updateView(name2, rowIndex);
        }
    }

    private void openInvoiceUrl(IFormView view, String url) {
        view.getModel();
        // A null or blank URL shows a "download address is empty" tip instead of opening anything.
        if (url == null || StringUtils.isBlank(url)) {
            String tips = ResManager.loadKDString("发票下载地址为空，无法下载。", "EM-D-646672", "fi-er-formplugin");
            view.showTipNotification(tips);
        } else {
            view.openUrl(url);
        }
    }

    /**
     * Sets "multireimbursecontrol" to true if any invoice row has "ismutilreimburse" set, and to
     * false otherwise. Bills without the field are skipped.
     */
    void updateMultiReimburseControl(IDataModel dataModel) {
        if (dataModel.getProperty("multireimbursecontrol") != null) {
            Optional<DynamicObject> optional = dataModel.getEntryEntity("invoiceentry").stream()
                    .filter(v -> v.getBoolean("ismutilreimburse")).findAny();
            dataModel.setValue("multireimbursecontrol", optional.isPresent());
        }
    }

    /**
     * 多次报销变化时，根据发票分录是否存在多次报销更新多次报销控制字段
     */
    void multiReimburseChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // Turning the flag on in any row sets the control to true. Turning it off rescans all
        // rows, so the control stays true while another row still has the flag.
        if ("ismutilreimburse".equals(name)) {
            IDataModel model = formView.getModel();
            ChangeData[] changeSet = e.getChangeSet();
            boolean hasMultiReimburse = (boolean) changeSet[0].getNewValue();
            if (hasMultiReimburse) {
                model.setValue("multireimbursecontrol", true);
            } else {
                Optional<DynamicObject> optional = model.getEntryEntity("invoiceentry").stream()
                        .filter(v -> v.getBoolean("ismutilreimburse")).findAny();
                if (optional.isPresent()) {
                    hasMultiReimburse = true;
                } else {
                    hasMultiReimburse = false;
                }
                model.setValue("multireimbursecontrol", hasMultiReimburse);
            }
        }
    }

    /**
     * 删除发票之后,如果此时存在计费池,重新计算对应费用、行程明细的可还金额
     */
    public void calPoolReimburseAmountAfterDeleteInvoice(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        IDataModel dataModel = view.getModel();
        //更新多次报销控制
        updateMultiReimburseControl(dataModel);
        //循环每个删除的发票
        Iterator<Map.Entry<Long, InvoiceRelation>> iterator = deleteInvoiceRelationMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, InvoiceRelation> next = iterator.next();
            //发票分录的id
            Long invoiceHeadId = next.getKey();
            //发票与费用的关联关系【1 for n 还是 n for 1 或 1 for 1】
            InvoiceRelation invoiceRelation = next.getValue();
            if (invoiceRelation == null) {
                continue;
            }
            ItemInvoiceRelationEnum oldRelationEnum = invoiceRelation.getRelationEnum();
            // Only one-for-N relations are handled here. The current relation of the first linked
            // expense is looked up again, because deleting invoices can change how that expense is
            // linked.
            if (ItemInvoiceRelationEnum.IsOneForN == oldRelationEnum) {
                //获取当前费用最新的关联关系
                Set<Long> expenseIdSet = invoiceRelation.getOtherViewIds();
                //取发票关联到的第一条费用
                Long expenseId = expenseIdSet.stream().findFirst().get();
                InvoiceRelation newInvoiceRelation = InvoiceUtils2.getInvoiceRelation(view, RelationMainView.VIEW_EXPENSE, expenseId);
                if (newInvoiceRelation == null) {
                    continue;
                }
                ItemInvoiceRelationEnum newRelationEnum = newInvoiceRelation.getRelationEnum();
                if (ItemInvoiceRelationEnum.IsOneForOne == newRelationEnum) {
                    //将1对n转为1对1的费用重新算可还金额
                    int[] invoiceIndexes = InvoiceUtils2.getIndexes(view.getModel(), "invoiceentry", newInvoiceRelation.getOtherViewIds());
                    // The first row index of the expense's remaining invoices is used, or -1 when
                    // none of them is in the entry.
                    int invoiceIndex = -1;
                    if (invoiceIndexes.length != 0) {
                        invoiceIndex = invoiceIndexes[0];
                    }
                    RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(ErEntityTypeUtils.getInvoiceMappingType(view),
                            view.getModel(), expenseIdSet, invoiceIndex);
                }
            }
        }

    }

    /**
     * 删除费用之后,如果此时存在计费池,重新计算对应发票明细的可还金额
     */
    public void calPoolReimburseAmountAfterDeleteExpense(IFormView view, final Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        // After expenses are deleted, recalculates the reimbursable amount of every invoice those
        // expenses were linked to, based on each invoice's current relation.
        IDataModel model = view.getModel();
        //循环每个删除的费用
        Iterator<Map.Entry<Long, InvoiceRelation>> iterator = deleteExpenseRelationMap.entrySet().iterator();
        while (iterator.hasNext()) {
            //费用或行程分录id
            Map.Entry<Long, InvoiceRelation> next = iterator.next();
            Long expenseItemId = next.getKey();
            InvoiceRelation relation = next.getValue();
            relation.getRelationEnum();
            //获取该费用对应的所有发票id
            Set<Long> invoiceHeadIdSet = relation.getOtherViewIds();
            //循环该费用关联的每个发票id
            for (Long invoiceHeadId : invoiceHeadIdSet) {
                // 获取原先关联的发票分录
                int[] invoiceIndexes = InvoiceUtils2.getIndexes(model, "invoiceentry", Collections.singleton(invoiceHeadId));
                // If the invoice is no longer in the entry, there is no row to update and it is
                // skipped.
                if (invoiceIndexes.length == 0) {
                    continue;
                }
                //发票最新的关联关系【此时视图关联关系可能有变化，如1 for n 转为 1 for 1】
                InvoiceRelation invoiceRelation = InvoiceUtils2.getInvoiceRelation(view, RelationMainView.VIEW_INVOICE, invoiceHeadId);
                //有新关联关系取新的,若无新关联关系，原关系已删除
                if (invoiceRelation != null && invoiceRelation.getRelationEnum() != null) {
                    // One-for-one and N-for-one invoices are recalculated against their remaining
                    // expense ids. Any other relation, or no relation at all, is recalculated
                    // against an empty expense set.
                    if (invoiceRelation.getRelationEnum() ==ItemInvoiceRelationEnum.IsOneForOne
                            || invoiceRelation.getRelationEnum() ==ItemInvoiceRelationEnum.IsNForOne) {
                        Set<Long> expenseIdSet = invoiceRelation.getOtherViewIds();
                        if (invoiceIndexes.length != 0 && expenseIdSet != null && expenseIdSet.size() > 0) {
                            RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(ErEntityTypeUtils.getInvoiceMappingType(view), model,
                                    expenseIdSet, invoiceIndexes[0]);
                        }
                    } else {
                        //重新计算该发票对应的可还金额
                        RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(ErEntityTypeUtils.getInvoiceMappingType(view), model,
                                new HashSet<>(2), invoiceIndexes[0]);
                    }
                } else {
                    RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(ErEntityTypeUtils.getInvoiceMappingType(view), model,
                            new HashSet<>(2), invoiceIndexes[0]);
                }
            }
        }
        // Caches are cleared once after the whole loop, because the recalculations can change the
        // relations they hold.
        InvoiceUtils2.clearIndexesCache("invoiceentry");
        InvoiceUtils2.clearCacheRelation();
    }

    /**
     * 当前报销金额
     */
    void currentReimburseAmountChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // Unless "isexcessreim" allows excess, the new pool reimburse amount must have the same
        // sign as the original balance and must not exceed it in absolute value.
        if ("poolreimburseamount".equals(name)) {
            IDataModel model = formView.getModel();
            boolean allowOver = (boolean) model.getValue("isexcessreim", rowIndex);
            if (!allowOver) {
                BigDecimal reimburseAmount = (BigDecimal) e.getChangeSet()[0].getNewValue();
                BigDecimal oriBalanceAmount = (BigDecimal) model.getValue("oribalanceamount", rowIndex);
                // 本次冲账金额与原可还符号不同
                if (reimburseAmount.signum() != 0 && (reimburseAmount.signum() != oriBalanceAmount.signum())
                        // 或者绝对值大于原可还绝对值
                        || reimburseAmount.abs().compareTo(oriBalanceAmount.abs()) > 0) {
                    model.setValue("poolreimburseamount", oriBalanceAmount, rowIndex);
                    return;
                }
            }
            // The accepted amount is converted into "poolcurreimburseamount" using the row's rate,
            // currency and quote type.
            if (model.getProperty("poolcurreimburseamount") != null) {
                BigDecimal finalReimburseAmount = (BigDecimal) model.getValue("poolreimburseamount", rowIndex);
                AmountUtils.refreshCurrAmount(model, finalReimburseAmount, "poolcurreimburseamount", "invexchangerate",
                        "invoicecurrency", "invexpquotetype", rowIndex);
            }
        }
    }

    /**
     * With no invoice rows, shows a "nothing to check" tip. Otherwise only rows whose
     * "ie_validatest" is NOT_OK or UNCHECK are passed to validateInvoice.
     */
    protected void validateAllInvoice(String operateKey) {
        IDataModel model = formView.getModel();
        int invoiceCount = model.getEntryRowCount("invoiceentry");
        if (invoiceCount <= 0) {
            formView.showTipNotification(ResManager.loadKDString("当前单据无任何发票，无需查验。", "EM-D-554432", "fi-er-formplugin"));
            return;
        }
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        List<Integer> needValidateInvoiceIndex = new ArrayList<>();
        for (int index = 0; index < invoiceCount; index++) {
            DynamicObject invoiceObj = invoiceEntry.get(index);
            String validate_st = invoiceObj.getString("ie_validatest");
            if (StringUtils.equalsAny(validate_st, CheckStatus.NOT_OK.getValue(), CheckStatus.UNCHECK.getValue())) {
                needValidateInvoiceIndex.add(index);
            }
        }
        validateInvoice(needValidateInvoiceIndex.stream().mapToInt(Integer::intValue).toArray(), operateKey);
    }

    /**
     * Checks only the selected grid rows, and among them only those not yet OK. With no selection,
     * a tip asks the user to pick invoices.
     */
    protected void validateSelectedInvoice(String operateKey) {
        EntryGrid invoiceHeadEntryGrid = this.formView.getControl("invoiceentry");
        int[] selectRows = invoiceHeadEntryGrid.getSelectRows();
        if (selectRows.length == 0) {
            formView.showTipNotification(ResManager.loadKDString("请选中发票进行查验。", "EM-D-833536", "fi-er-formplugin"));
            return;
        }
        DynamicObjectCollection invoiceEntry = formView.getModel().getEntryEntity("invoiceentry");
        List<Integer> needValidateInvoiceIndex = new ArrayList<>();
        for (int i = 0; i < selectRows.length; i++) {
            int index = selectRows[i];
            DynamicObject invoiceObj = invoiceEntry.get(index);
            String validate_st = invoiceObj.getString("ie_validatest");
            if (StringUtils.equalsAny(validate_st, CheckStatus.NOT_OK.getValue(), CheckStatus.UNCHECK.getValue())) {
                needValidateInvoiceIndex.add(index);
            }
        }
        validateInvoice(needValidateInvoiceIndex.stream().mapToInt(Integer::intValue).toArray(), operateKey);
    }

    /**
     * Sends each given invoice row to the check service. On success it writes the OK status and
     * the returned serial number to the invoice, its detail rows and its expense links. It then
     * shows a summary and saves.
     */
    protected void validateInvoice(int[] needValidateInvoiceIndex, String operateKey) {
        IDataModel model = formView.getModel();
        Object costCompany = model.getValue(getFieldMappingType().costCompanyKey);
        // Checks that invoice cloud is enabled for the cost company before the empty-list check,
        // so a disabled company always gets the "please enable" tip.
        boolean invoiceCloudEnable = KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(costCompany));
        if (!invoiceCloudEnable) {
            formView.showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "EM-D-613600", "fi-er-formplugin"));
            return;
        }
        log.info("发票查验不通过的row Index:" + Arrays.toString(needValidateInvoiceIndex));
        // An empty index list means every chosen row is already OK, and the user is told so.
        if (needValidateInvoiceIndex == null || needValidateInvoiceIndex.length == 0) {
            formView.showTipNotification(ResManager.loadKDString("选中的发票已全部查验通过，无需再次查验。", "EM-D-360066", "fi-er-formplugin"));
            return;
        }
        // 开始发票查验逻辑
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany));

        DynamicObjectCollection invoiceHeadDOs = model.getEntryEntity("invoiceentry");

        List<Integer> validateFailureIndex = Lists.newArrayList();
        for (int rowIndex : needValidateInvoiceIndex) {
            DynamicObject needValidateInvoiceDO = invoiceHeadDOs.get(rowIndex);
            boolean isPass = false;
            String newSerialNo = "";
            try {
                // 传参
                String billId = APIHelper.getBillNoCachedInCloud(model.getDataEntity());
                Long invoiceOrgId = config.getInvoiceOrgId();
                String taxRegNum = config.getTaxRegnum();
                Map<String, Object> param = new HashMap<>(8);
                param.put("pluginName", pluginName);
                param.put("fireKey", operateKey);
                param.put("billId", billId);
                param.put("taxRegNum", taxRegNum);
                param.put("invoiceOrgId", invoiceOrgId);
                param.put("entityName", model.getDataEntityType().getName());
                param.put("realBillId", model.getDataEntity().getPkValue());
                param.put("serialNo", needValidateInvoiceDO.getString("serialno"));
                // 调用发票云 发票查验接口
                Map<String, Object> respParam = InvoiceSwitchService.getInstanceService().validateInvoice(model.getDataEntity(true), param);

                isPass = (boolean) respParam.get("isPass");
                if (isPass) {
                    // 查验通过后返回的新序列号
                    newSerialNo = (String) respParam.get("serialNo");
                }

            } catch (Exception e) {
                log.error(e);
                formView.showErrorNotification(String.format(ResManager.loadKDString("发票云查验服务异常，异常原因：%1$s。", "EM-D-263767", "fi-er-formplugin"), e.getMessage()));
                return;
            }

            if (isPass) {
                // A pass with an empty serial number only shows a tip. The row keeps its old
                // status and is not counted as a failure.
                if (StringUtils.isEmpty(newSerialNo)) {
                    formView.showTipNotification(ResManager.loadKDString("发票序列号为空，请检查数据。", "EM-D-161830", "fi-er-formplugin"));
                } else {
                    model.setValue("ie_validatest", CheckStatus.OK.getValue(), rowIndex);
                    model.setValue("serialno", newSerialNo, rowIndex);
                    // Detail rows and invoice-expense link rows that belong to this invoice get
                    // the new serial number. It is set directly on their data objects, not through
                    // model.setValue.
                    if (ErCommonUtils.hasProperties(model, new String[]{"invoiceitemserialno"})) {
                        DynamicObjectCollection invoiceItemDOs = model.getEntryEntity("invoiceitementry");
                        for(int i=0;i<invoiceItemDOs.size();i++){
                            if(invoiceItemDOs.get(i).getLong("invoiceheadentryid")== (long) needValidateInvoiceDO.getPkValue()){
                                invoiceItemDOs.get(i).set("invoiceitemserialno",newSerialNo);
                            }
                        }
                    }
                    if (ErCommonUtils.hasProperties(model, new String[]{"invoiceexpserialno"})) {
                        DynamicObjectCollection invoiceExpDOs = model.getEntryEntity("invoiceandexpense");
                        for (int i=0;i<invoiceExpDOs.size();i++) {
                            if(invoiceExpDOs.get(i).getLong("invoiceentryid") ==(long)needValidateInvoiceDO.getPkValue()){
                                invoiceExpDOs.get(i).set("invoiceexpserialno", newSerialNo);
                            }
                        }
                    }
                }
            } else {
                // Failed rows are collected by index so that their invoice numbers can be listed
                // in the tip.
                validateFailureIndex.add(rowIndex);
            }
        }
        // 更新发票查验信息
        updateInvoiceValidateSummary(formView);
        // 根据查验结果给出提示信息
        if (validateFailureIndex.isEmpty()) {
            this.formView.showSuccessNotification(ResManager.loadKDString("全部查验通过。", "EM-D-244246", "fi-er-formplugin"));
        } else {
            // The failed invoice numbers are joined with "、". For example, rows with numbers 001
            // and 002 give "001、002".
            String notOkInvoiceNos = validateFailureIndex.stream().map(index -> {
                DynamicObject invoiceHeadDO = invoiceHeadDOs.get(index);
                return invoiceHeadDO.getString("invoiceno");
            }).collect(Collectors.joining("、"));
            formView.showTipNotification(String.format(ResManager.loadKDString("发票“%s”查验未通过。", "EM-D-547688", "fi-er-formplugin"), notOkInvoiceNos));
        }
        // The bill is saved after every complete run, including runs where some invoices failed.
        formView.invokeOperation("save");
    }

    /**
     * 生成发票查验信息
     */
    private void updateInvoiceValidateSummary(IFormView view) {
        // Builds the summary label text from every invoice row whose status is NOT_OK. The text is
        // empty when there are none, which clears the label.
        IDataModel model = view.getModel();
        if (!ErCommonUtils.hasProperties(model, new String[]{"ie_validatest"})) {
            return;
        }
        // Reads the full data entity so that the rows just updated by validateInvoice are
        // included.
        DynamicObjectCollection invoiceHeadDOs = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        String notOKInvoiceNos = invoiceHeadDOs.stream()
                .filter(entry -> StringUtils.equals(entry.getString("ie_validatest"), CheckStatus.NOT_OK.getValue()))
                .map(entry -> entry.getString("invoiceno")).collect(Collectors.joining("，"));
        String validateSummary = "";
        if (StringUtils.isNotBlank(notOKInvoiceNos)) {
            validateSummary = String.format(ResManager.loadKDString("发票“%1$s”%2$s", "EM-D-623625", "fi-er-formplugin"), notOKInvoiceNos,
                    ResManager.loadKDString("查验不通过。", "EM-D-514633", "fi-er-formplugin"));
        }
        Label label = view.getControl("invoice_validate_summary");
        if (label != null) {
            label.setText(validateSummary);
        }
    }

    /**
     * 根据公司的配置更新字段 itemamountedit 的值
     */
    protected void updateTaxAmountEditable() {
        // Applies only to card-grid trip reimbursement bills that show the "itemamountedit"
        // control. The flag comes from the company's setting for editing tax and tax rate.
        Control editableControl = formView.getControl("itemamountedit");
        if (ErEntityTypeUtils.isCardGridTripReimburseBill(formView.getEntityId()) && editableControl != null) {
            IDataModel model = formView.getModel();

            Object company = model.getValue(getFieldMappingType().companyKey);
            boolean allowEdit = ErCommonUtils.isAllowEditTaxAndTaxrate(ErCommonUtils.getPk(company));

            model.setValue("itemamountedit", allowEdit);
        }
    }

    /**
     * 更新发票合法性控件
     *
     * @param view
     * @param costCompanyId
     */
    protected void updateInvoiceValidateInfo(IFormView view, final Long costCompanyId) {
        // Sets the buyer name and tax number check results on every VAT invoice row of the bill.
        // The config pattern decides between group checking and single-company checking.
        String configPattern = ErStdConfig.getInvoiceCloudConfigPattern();
        InvoiceCloudCfgBO cfgbo = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        // With no invoice cloud config for the company, nothing is checked.
        if (cfgbo == null) {
            // 没启用发票云时，什么也不用干
            return;
        }
        IDataModel model = view.getModel();
        if (!ErCommonUtils.hasProperties(model, new String[]{"invoiceentry"})) {
            // 没有发票相关数据不处理
            return;
        }
        // 公司名称和公司税号
        String companyName = KingdeeInvoiceCloudConfig.getCompanyNameBy(costCompanyId);
        String taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum(costCompanyId);
        List<String> companyNames = Lists.newArrayList();
        List<String> taxRegNums = Lists.newArrayList();
        // A company name containing "=" holds several names. For example, "A=B" with tax numbers
        // "T1=T2" gives names [A, B] and tax numbers [T1, T2], matched by position. The names are
        // cleaned with removeSign before comparison.
        if (companyName != null && companyName.contains("=")) {
            companyNames = Arrays.asList(companyName.split("=")).stream()
                    .map(v -> InvoiceUtils.removeSign(v)).collect(Collectors.toList());
            taxRegNums = Arrays.asList(taxRegNum.split("="));
        }
        int invoiceCount = model.getEntryRowCount("invoiceentry");
        // 增值税发票类型
        Set<String> vatInvoice = InvoiceTypeUtils.loadVatInvoiceTypes();

        for (int rowIndex = 0; rowIndex < invoiceCount; rowIndex++) {
            // "invoicetype" may hold a base-data object, from which its "number" is read, or a
            // plain string. Anything else counts as an empty type.
            Object invoiceTypeObj = model.getValue("invoicetype", rowIndex);
            String invoiceType = "";
            if (invoiceTypeObj instanceof DynamicObject) {
                if (((DynamicObject) invoiceTypeObj).containsProperty("number")) {
                    invoiceType = ((DynamicObject) invoiceTypeObj).getString("number");
                }
            } else if (invoiceTypeObj instanceof String) {
                invoiceType = (String) invoiceTypeObj;
            }
            if (vatInvoice.contains(invoiceType)) {
                // Group checking is used only when the trimmed pattern is "2" and more than one
                // company name was found. Otherwise the unsplit name and tax number go to
                // orgValidate.
                if (StringUtils.isNotEmpty(configPattern) && StringUtils.equals(configPattern.trim(), "2") && companyNames.size() > 1) {
                    groupValidate(view, rowIndex, companyNames, taxRegNums);
                } else {
                    orgValidate(view, rowIndex, companyName, taxRegNum);
                }
            }
        }
    }

    //根据配置校验集团公司的发票
    private void groupValidate(IFormView view, int rowIndex, List<String> companyNames, List<String> taxRegNums) {
        // Result codes follow validateMsg: " " means no result shown, "1" means passed and "0"
        // means failed. Rows without the buyer fields are left untouched.
        IDataModel model = view.getModel();
        if (!ErCommonUtils.hasProperties(model, new String[]{"buyerorgname", "buyertaxno", "personalinvoice"})) {
            return;
        }
        String buyerCompanyName = (String) model.getValue("buyerorgname", rowIndex);
        String buyerTaxNo = (String) model.getValue("buyertaxno", rowIndex);
        String personalInvoice = (String) model.getValue("personalinvoice", rowIndex);
        String passVerifyBuyerName = " ";
        String passVerifyBuyerTaxNo = " ";
        // A blank buyer name leaves both results as " ".
        if (StringUtils.isNotBlank(buyerCompanyName)) {
            buyerCompanyName = InvoiceUtils.removeSign(buyerCompanyName);
            //比较购方名称是否等于公司名称（因取值到的购方名称和公司名称可能有空格或者其他符号，去除再做校验）
            for (int i = 0; i < companyNames.size(); i++) {
                String companyName = companyNames.get(i);
                if (StringUtils.equals(companyName, buyerCompanyName)) {
                    passVerifyBuyerName = "1";
                    if (StringUtils.equals(taxRegNums.get(i), buyerTaxNo)) {
                        passVerifyBuyerTaxNo = "1";
                        break;
                    }
                }

            }
            // Personal invoices ("1") get blank results. Otherwise, no name match fails both, and
            // a name match without a tax match fails only the tax.
            if (StringUtils.equals(personalInvoice, "1")) {
                //个人发票不显示校验结果
                passVerifyBuyerName = " ";
                passVerifyBuyerTaxNo = " ";
            } else {
                if (!StringUtils.equals(passVerifyBuyerName, "1")) {
                    passVerifyBuyerName = "0";
                    passVerifyBuyerTaxNo = "0";
                }
                if (StringUtils.equals(passVerifyBuyerName, "1") && !StringUtils.equals(passVerifyBuyerTaxNo, "1")) {
                    passVerifyBuyerTaxNo = "0";
                }
            }
        }
        validateMsg(view, passVerifyBuyerName, passVerifyBuyerTaxNo, rowIndex);
    }

    //根据配置校验单体的发票
    private void orgValidate(IFormView view, int rowIndex, String companyName, String taxRegNum) {
        IDataModel model = view.getModel();
        if (!ErCommonUtils.hasProperties(model, new String[]{"buyerorgname", "buyertaxno", "personalinvoice"})) {
            return;
        }
        String buyerCompanyName = (String) model.getValue("buyerorgname", rowIndex);
        String buyerTaxNo = (String) model.getValue("buyertaxno", rowIndex);
        // 是否个人发票，'1' 为个人发票
        String personalInvoice = (String) model.getValue("personalinvoice", rowIndex);
        // 购方名称校验状态
        String passVerifyBuyerName = " ";
        // 购方税号校验状态
        String passVerifyBuyerTaxNo = " ";
        if (StringUtils.isNotBlank(buyerCompanyName)) {
            buyerCompanyName = InvoiceUtils.removeSign(buyerCompanyName);
            // 公司名称校验
            companyName = InvoiceUtils.removeSign(companyName);
            // 去除空格符号后相同则校验通过
            if (StringUtils.isNotBlank(companyName) && StringUtils.equals(companyName, buyerCompanyName)) {
                passVerifyBuyerName = "1";
            } else {
                if (!StringUtils.equals(personalInvoice, "1")) {
                    passVerifyBuyerName = "0";
                }
            }
        }
        // 公司税号校验
        if (StringUtils.isNotBlank(taxRegNum) && StringUtils.equals(taxRegNum, buyerTaxNo)) {
            passVerifyBuyerTaxNo = "1";
        } else {
            if (!StringUtils.equals(personalInvoice, "1")) {
                passVerifyBuyerTaxNo = "0";
            }
        }
        // 个人发票不显示校验结果
        if (StringUtils.equals(personalInvoice, "1")) {
            passVerifyBuyerName = " ";
            passVerifyBuyerTaxNo = " ";
        }

        validateMsg(view, passVerifyBuyerName, passVerifyBuyerTaxNo, rowIndex);
    }

    /**
     * Builds the legality message for one row and writes it along with both check results. If any
     * of the four fields is missing, it returns "" and writes nothing.
     */
    private String validateMsg(IFormView view, String passVerifyBuyerName, String passVerifyBuyerTaxNo, int rowIndex) {
        IDataModel model = view.getModel();
        if (!ErCommonUtils.hasProperties(model, new String[]{"sequencenum", "validatemessage", "passverifybuyername", "passverifybuyertaxno"})) {
            return "";
        }
        // 合法性提示
        StringBuilder validateMsg = new StringBuilder();
        String sequenceNum = (String) model.getValue("sequencenum", rowIndex);
        // "0" 表示校验未通过
        if (StringUtils.equals(passVerifyBuyerName, "0")) {
            // Failed name and tax checks each add a message, joined by a full-width comma. A
            // "sequencenum" of "1" also adds the consecutive-number note.
            validateMsg.append(ResManager.loadKDString("发票抬头与企业名称不一致。",
                    "AbstractImportInvoiceForReimPlugin_1", "fi-er-formplugin", new Object[]{}));
        }
        if (StringUtils.equals(passVerifyBuyerTaxNo, "0")) {
            if (StringUtils.isNoneBlank(validateMsg)) {
                validateMsg.append('，');
            }
            validateMsg.append(ResManager.loadKDString("发票税号与企业税号不一致",
                    "AbstractImportInvoiceForReimPlugin_2", "fi-er-formplugin", new Object[]{}));
        }
        // 连号发票
        if (StringUtils.equals(sequenceNum, "1")) {
            if (StringUtils.isNoneBlank(validateMsg)) {
                validateMsg.append('，');
            }
            validateMsg.append(ResManager.loadKDString("发票连号",
                    "AbstractImportInvoiceForReimPlugin_11", "fi-er-formplugin", new Object[]{}));
        }
        model.setValue("validatemessage", validateMsg, rowIndex);
        model.setValue("passverifybuyername", passVerifyBuyerName, rowIndex);
        model.setValue("passverifybuyertaxno", passVerifyBuyerTaxNo, rowIndex);
        return validateMsg.toString();
    }

    /**
     * The default cost company field key. Subclasses can override it, and sellerNameChanged uses
     * it instead of the mapping type.
     */
    protected String getCostCompanyKey() {
        return "costcompany";
    }

    private void buyerNameChanged(PropertyChangedArgs e, String name, int rowIndex) {
        // When the buyer name is typed, looks up an org in "bos_org" with exactly that name. The
        // result's id, or null, goes into "buyerorg" in init mode.
        if ("buyerorgname".equals(name)) {
            IDataModel model = formView.getModel();
            ChangeData changeData = e.getChangeSet()[0];
            String value = (String) changeData.getNewValue();
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("name", "=", value)});
            model.beginInit();
            setValueIfExistInit(model, "buyerorg", org, rowIndex);
            model.endInit();
        }
    }

    private void sellerNameChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if ("makeoutcompname".equals(name)) {
            IDataModel model = formView.getModel();
            ChangeData changeData = e.getChangeSet()[0];
            String makeOutCompName = (String) changeData.getNewValue();
            // 中文的需要格式化一下：半角括号转为全角，并去除空白字符
            if (null != makeOutCompName && !makeOutCompName.matches("^[a-zA-Z ,.!?\"'-]+$")) {
                makeOutCompName = makeOutCompName.replaceAll("\\(", "（").replaceAll("\\)", "）").replaceAll("\\p{Zs}+", "").replaceAll("\\s+", "");
            }
            String costCompanyKey = getCostCompanyKey();
            // 费用承担公司
            Long costCompanyId = null != model.getProperty(costCompanyKey) ? ErCommonUtils.getPk(model.getValue(costCompanyKey)) : null;
            QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", costCompanyId);
            DynamicObject org = QueryServiceHelper.queryOne("bd_supplier", "id", new QFilter[]{new QFilter("name", "=", makeOutCompName), baseFilter});
            model.beginInit();
            setValueIfExistInit(model, "sellerorg", org, rowIndex);
            model.endInit();
        }
    }

    /**
     * 销方
     */
    private void sellerChanged(PropertyChangedArgs e, String name, int rowIndex) {
        valueChanged(e, name, rowIndex, "sellerorg", "makeoutcompname");
    }

    /**
     * 购方
     */
    private void buyerChanged(PropertyChangedArgs e, String name, int rowIndex) {
        valueChanged(e, name, rowIndex, "buyerorg", "buyerorgname");
    }

    private void oriApproveAmountChanged(PropertyChangedArgs e, String name, int rowIndex) {
        InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(formView);
        // Runs when the approve amount field from the invoice mapping type changes, and only on
        // bills that have "billingpoolid". It recalculates the reimbursable amount for that
        // expense's invoice.
        if (invoiceMappingType.approveAmountKey.equals(name) && ErCommonUtils.hasProperties(formView, new String[]{"billingpoolid"})) {
            // 1. 获取修改的行的 费用明细 PkId
            IDataModel model = formView.getModel();
            ChangeData changeData = e.getChangeSet()[0];
            //实体类型对象：费用
            Long expEntryId = (Long) changeData.getDataEntity().getPkValue();
            InvoiceRelation expenseViewRelation = InvoiceUtils2.getInvoiceRelation(formView, RelationMainView.VIEW_EXPENSE, expEntryId);
            if (expenseViewRelation == null) {
                return;
            }
            // Only expenses linked one-to-one or N-to-one are recalculated. Any other relation
            // leaves the amounts as they are.
            if (expenseViewRelation.getRelationEnum() == ItemInvoiceRelationEnum.IsOneForOne
                    || expenseViewRelation.getRelationEnum() == ItemInvoiceRelationEnum.IsNForOne) {
                // 2. 找到该行费用明细关联的一张发票
                Set<Long> invoiceHeadIds = expenseViewRelation.getOtherViewIds();
                Long invoiceHeadId = invoiceHeadIds.iterator().next();
                int[] invoiceIndexes = InvoiceUtils2.getIndexes(model, "invoiceentry", invoiceHeadIds);
                int invoiceIndex = invoiceIndexes[0];
                // 3. 根据发票 Pk 重新算该费用对应的不同关联情况下的可还金额
                InvoiceRelation invoiceViewRelation = InvoiceUtils2.getInvoiceRelation(formView, RelationMainView.VIEW_INVOICE, invoiceHeadId);
                Set<Long> expenseIds = invoiceViewRelation.getOtherViewIds();
                InvoiceUtils2.getIndexes(model, getEntryKey(), expenseIds);
                RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(invoiceMappingType, model, expenseIds, invoiceIndex);
            }
        }
    }
}
