/*
 * Invoice action for reimbursement bills whose field keys come from the bill's invoice mapping
 * type, which is looked up from the view on every call. After invoices are removed,
 * deleteExpenseItem drops expense or trip rows, adjustItemEntry reduces and rewrites the rows that
 * stay, and afterDeleteAdjustEntry refreshes the head. deleteNonAutoRelationWhenDelInvoice prunes
 * manual links. Rows are found by id through InvoiceUtils.findItemRow as a pair of row index and
 * parent row; a negative parent row means there is no parent entry to select.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

/**
 * 报销单（日常报销单、卡片式差旅报销单）的发票动作：字段按单据的发票字段标识读写，
 * 删除发票后调整或删除其费用（行程）明细。
 */
public class ReimburseBillInvoiceAction extends CommonAction {

    public ReimburseBillInvoiceAction(IFormView formView, String pluginName) {
        super(formView, pluginName);
    }

    @Override
    public InvoiceBillMappingType getFieldMappingType() {
        // The mapping type is resolved again on every call, and getEntryKey relies on it.
        return ErEntityTypeUtils.getInvoiceMappingType(formView);
    }

    @Override
    public String getEntryKey() {
        return getFieldMappingType().entryKey;
    }

    /** 删除只由这些发票生成的费用（行程）明细 */
    @Override
    void deleteExpenseItem(IFormView view, Set<Long> needDeleteItemEntryIds) {
        IDataModel model = view.getModel();
        InvoiceBillMappingType mappingType = getFieldMappingType();
        List<int[]> positions = new ArrayList<>();
        for (Long itemId : needDeleteItemEntryIds) {
            // Ids whose row is no longer on the bill are skipped.
            int[] position = InvoiceUtils.findItemRow(model, mappingType, itemId);
            if (position != null) {
                positions.add(position);
            }
        }
        // Rows are deleted from the last so that the remaining positions stay valid.
        positions.sort((a, b) -> a[1] != b[1] ? Integer.compare(b[1], a[1]) : Integer.compare(b[0], a[0]));
        // Rows are deleted between beginInit and endInit. Trip amounts are then recomputed
        // explicitly further down instead of row by row.
        model.beginInit();
        for (int[] position : positions) {
            if (position[1] >= 0) {
                // A sub-entry row is addressed through its parent's current row, so the trip row
                // must be made current before the delete.
                model.setEntryCurrentRowIndex(mappingType.parentEntryKey, position[1]);
            }
            model.deleteEntryRow(mappingType.entryKey, position[0]);
        }
        model.endInit();
        // The cached indexes and relations still point at the deleted rows, so they are cleared
        // before anything reads them again.
        InvoiceUtils2.clearIndexesCache(mappingType.entryKey);
        InvoiceUtils2.clearCacheRelation();
        // 行程金额随删除的明细重算，表头金额随行程金额
        positions.stream().mapToInt(position -> position[1]).filter(tripRow -> tripRow >= 0).distinct()
                .forEach(tripRow -> AmountChangeUtil.updateTripEntryAmount(model, tripRow));
    }

    /**
     * 删除发票后调整费用（行程）明细：需要时减去删除的金额、税额和可抵扣税额，写入剩余发票的
     * 税率、抵扣标识、发票号码和代码，以及明细来源
     */
    @Override
    void adjustItemEntry(IFormView view, Map<Long, AdjustItemEntryModel> adjustModels, boolean needAdjustAmount) {
        IDataModel model = view.getModel();
        InvoiceBillMappingType mappingType = getFieldMappingType();
        for (Map.Entry<Long, AdjustItemEntryModel> adjust : adjustModels.entrySet()) {
            AdjustItemEntryModel adjustModel = adjust.getValue();
            int[] position = InvoiceUtils.findItemRow(model, mappingType, adjust.getKey());
            // A row that has disappeared is skipped without error.
            if (position == null) {
                continue;
            }
            int row = position[0];
            int parentRow = position[1];
            // Amounts shrink only when the caller asks for it and the model has a total. The total
            // comes off both the amount and the approved amount. Example: a 300 row whose deleted
            // invoice contributed 100 keeps 200 in both fields.
            if (needAdjustAmount && adjustModel.getTotalAmount() != null) {
                subtract(model, mappingType.amountKey, adjustModel.getTotalAmount(), row, parentRow);
                subtract(model, mappingType.approveAmountKey, adjustModel.getTotalAmount(), row, parentRow);
                subtract(model, mappingType.taxAmountKey, adjustModel.getTaxAmount(), row, parentRow);
                subtract(model, mappingType.deductibleTaxKey, adjustModel.getDeductibleTax(), row, parentRow);
            }
            // A null tax rate keeps the row's current rate. Offset, invoice number and invoice
            // code are passed on even when null.
            if (adjustModel.getTaxRate() != null) {
                setValueIfExist(model, mappingType.taxRateKey, adjustModel.getTaxRate(), row, parentRow);
            }
            setValueIfExist(model, mappingType.offsetKey, adjustModel.isOffset(), row, parentRow);
            setValueIfExist(model, mappingType.invoiceNoKey, adjustModel.getUnionInvoiceNo(), row, parentRow);
            setValueIfExist(model, mappingType.invoiceCodeKey, adjustModel.getUnionInvoiceCode(), row, parentRow);
            // A null item source keeps the row's current source.
            if (adjustModel.getItemFrom() != null) {
                setValueIfExist(model, mappingType.itemFromKey, adjustModel.getItemFrom(), row, parentRow);
            }
        }
    }

    private void subtract(IDataModel model, String field, BigDecimal amount, int row, int parentRow) {
        // A null amount, or a field the bill lacks, is skipped. Otherwise the field must already
        // hold a BigDecimal, because its value is cast and subtracted.
        if (amount != null && model.getProperty(field) != null) {
            BigDecimal current = (BigDecimal) model.getValue(field, row, parentRow);
            setValueIfExist(model, field, current.subtract(amount), row, parentRow);
        }
    }

    /** 删除发票后：没有匹配关系时多币别开关可再编辑，刷新发票张数 */
    @Override
    void afterDeleteAdjustEntry(IFormView view) {
        unLockHeadIsCurrency(view);
        InvoicePluginUtils.updateInvoiceLabel(view);
    }

    /** 删除手工关联的发票时，去掉费用（行程）明细上指向这些发票的关联行 */
    @Override
    public void deleteNonAutoRelationWhenDelInvoice(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        // Links can sit on expense rows or on their sub-rows, so the whole bill tree is walked.
        removeLinks(view.getModel().getDataEntity(true), deleteInvoiceRelationMap.keySet());
        InvoiceUtils2.clearCacheRelation();
    }

    /**
     * Walks every entry property of obj recursively, but does not descend into the link entry
     * itself. In each row that has an invoiceandexpense collection, it drops the links whose
     * invoiceentryid is in invoiceIds, then recurses into that row's own entries.
     */
    private static void removeLinks(DynamicObject obj, Set<Long> invoiceIds) {
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (!(property instanceof EntryProp) || "invoiceandexpense".equals(property.getName())) {
                continue;
            }
            for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                if (row.getDataEntityType().getProperty("invoiceandexpense") != null) {
                    row.getDynamicObjectCollection("invoiceandexpense").removeIf(link -> invoiceIds.contains(link.getLong("invoiceentryid")));
                }
                removeLinks(row, invoiceIds);
            }
        }
    }
}
