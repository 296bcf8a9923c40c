/*
 * Keeps each invoice's pool reimbursement amount in step with the expense or trip rows linked to
 * it. The id-based method finds the invoice rows and reads each one's relation from InvoiceUtils2.
 * It passes the related expense ids to the row-based method, which writes poolreimburseamount on
 * that invoice row.
 */
package kd.fi.er.formplugin.invoicecloud.v2.util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;

/**
 * 费用（行程）明细与发票关联后的金额处理
 */
public class RelateExpenseOrTripItemAndInvoiceUtil {

    /**
     * Recomputes the pool reimbursement amount (updateInvoiceInfoCurrentExpenseAmount) of each
     * invoice row whose pk is one of invoiceIds, from the expense rows linked to it.
     */
    public static void updateInvoiceInfoCurrentExpenseAmountByInvoiceId(IFormView view, Set<Long> invoiceIds) {
        InvoiceBillMappingType mappingType = ErEntityTypeUtils.getInvoiceMappingType(view);
        // Bills without an invoice mapping type are left unchanged.
        if (mappingType == null) {
            return;
        }
        IDataModel model = view.getModel();
        for (int row : InvoiceUtils2.getIndexes(model, "invoiceentry", invoiceIds)) {
            Long invoiceId = ErCommonUtils.getPk(model.getEntryRowEntity("invoiceentry", row).getPkValue());
            InvoiceRelation relation = InvoiceUtils2.getInvoiceRelation(view, RelationMainView.VIEW_INVOICE, invoiceId);
            // An invoice with no relation counts as linked to no expenses, which resets its amount
            // to its balance.
            updateInvoiceInfoCurrentExpenseAmount(mappingType, model,
                    relation == null ? Collections.emptySet() : relation.getOtherViewIds(), row);
        }
    }

    /**
     * 计费池发票本次报销金额（poolreimburseamount）随其费用明细重算：费用明细的核定金额合计，减去
     * 这些明细关联的其它发票已报销的金额，以发票原可还金额（oribalanceamount，同号）为限；发票未关联
     * 费用明细时为原可还金额。
     */
    public static void updateInvoiceInfoCurrentExpenseAmount(InvoiceBillMappingType mappingType, IDataModel model,
            Set<Long> expenseIds, int invoiceRow) {
        // A negative row, or a bill without the pool amount field, is ignored.
        if (invoiceRow < 0 || model.getProperty("poolreimburseamount") == null) {
            return;
        }
        DynamicObject invoice = model.getEntryRowEntity("invoiceentry", invoiceRow);
        BigDecimal balance = invoice.getBigDecimal("oribalanceamount");
        BigDecimal amount = balance;
        if (!expenseIds.isEmpty()) {
            BigDecimal approved = BigDecimal.ZERO;
            Set<DynamicObject> otherInvoices = new LinkedHashSet<>();
            for (Long expenseId : expenseIds) {
                int[] position = InvoiceUtils.findItemRow(model, mappingType, expenseId);
                if (position != null) {
                    approved = approved.add((BigDecimal) model.getValue(mappingType.approveAmountKey, position[0], position[1]));
                }
                otherInvoices.addAll(InvoiceUtils.getAutoInvoiceInfoByItemId(model, expenseId));
                otherInvoices.addAll(InvoiceUtils.getNonAutoInvoiceInfoByItemId(model, expenseId));
            }
            // The invoice itself is removed so that only other invoices reduce the total. The set
            // also counts an invoice shared by several expense rows only once.
            otherInvoices.remove(invoice);
            BigDecimal covered = otherInvoices.stream().map(other -> other.getBigDecimal("poolreimburseamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            amount = approved.subtract(covered);
            // Example: with balance 500, approved 800 and others 200, the result is 600, capped to
            // 500. With approved 150 and others 200, the result is -50, raised to 0. With a
            // balance of -500, the result is held between -500 and 0.
            amount = balance.signum() >= 0 ? amount.max(BigDecimal.ZERO).min(balance) : amount.min(BigDecimal.ZERO).max(balance);
        }
        model.setValue("poolreimburseamount", amount, invoiceRow);
    }
}
