/*
 * Fills in the expense item and corrects the deductible flag on the expense rows made from
 * imported invoices. It does nothing when the mapping has no item field. For each invoice it looks
 * up the expense id in the context's map and locates the row with InvoiceUtils.findItemRow. It
 * reads the row from the bill passed at construction and writes changes through the extended
 * view's model. The item is filled before the deductible flag is set, because the flag depends on
 * the item's own deductible setting.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 为发票生成的费用明细匹配费用项目：按发票类型的默认费用项目填写尚无费用项目的明细，
 * 再按费用项目是否可抵扣修正明细的抵扣标识（发票可抵扣且费用项目可抵扣才抵扣）。
 */
public class CompositeMappingItemService implements IInvoiceService {

    private final InvoiceContext invoiceContext;
    /** The bill whose rows are mapped (the extended view's data). */
    private final DynamicObject bill;

    public CompositeMappingItemService(InvoiceContext invoiceContext, DynamicObject bill) {
        this.invoiceContext = invoiceContext;
        this.bill = bill;
    }

    @Override
    public void process() {
        IDataModel model = invoiceContext.getExtView().getModel();
        InvoiceBillMappingType mapping = invoiceContext.getMappingType();
        if (mapping.itemKey == null) {
            return;
        }
        Map<Long, Long> invoiceExpenseMap = invoiceContext.getInvoiceExpenseMap();
        for (InvoiceEntryBO entryBO : invoiceContext.getInvoiceEntryBOs()) {
            Long expenseId = invoiceExpenseMap.get(entryBO.getInvoiceEntryId());
            // Invoices with no expense row, or whose row cannot be found, are left alone.
            // position[0] is the row within the expense entry. position[1] is the parent row, or a
            // negative number when the expense entry is not nested.
            int[] position = expenseId == null ? null : InvoiceUtils.findItemRow(model, mapping, expenseId);
            if (position == null) {
                continue;
            }
            DynamicObject row = position[1] < 0 ? bill.getDynamicObjectCollection(mapping.entryKey).get(position[0])
                    : bill.getDynamicObjectCollection(mapping.parentEntryKey).get(position[1])
                            .getDynamicObjectCollection(mapping.entryKey).get(position[0]);
            mapItem(model, mapping, entryBO, row, position);
            mapOffset(model, mapping, entryBO, row, position);
        }
    }

    private void mapItem(IDataModel model, InvoiceBillMappingType mapping, InvoiceEntryBO entryBO, DynamicObject row, int[] position) {
        DynamicObject type = invoiceContext.getDbCache().getInvoiceTypeGroup().get(entryBO.getInvoiceType());
        // An item the user or an earlier step already chose is never replaced. A default of 0 on
        // the invoice type counts as no default.
        if (row.getDynamicObject(mapping.itemKey) == null && type != null && type.getLong("expenseitem") != 0L) {
            // Passing both indices lets the same call reach a flat entry or a nested one.
            model.setValue(mapping.itemKey, type.getLong("expenseitem"), position[0], position[1]);
        }
    }

    private void mapOffset(IDataModel model, InvoiceBillMappingType mapping, InvoiceEntryBO entryBO, DynamicObject row, int[] position) {
        DynamicObject item = row.getDynamicObject(mapping.itemKey);
        if (mapping.offsetKey != null && model.getProperty(mapping.offsetKey) != null && item != null && mapping.itemOffsetKey != null) {
            // The row is deductible only when both the invoice and the item are. For example, a
            // deductible special invoice booked to a non-deductible item gives false.
            model.setValue(mapping.offsetKey, entryBO.isOffset() && item.getBoolean(mapping.itemOffsetKey), position[0], position[1]);
        }
    }
}
