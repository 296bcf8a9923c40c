/*
 * Decides which invoices on a bill carry deductible input tax and keeps the related amounts up to
 * date. The first refreshInvoiceOffsetAndOutAmount walks the invoice entry. For each chosen
 * invoice it gets the expense rows linked through InvoiceUtils2. Through isSpecial, itemOffset and
 * the recursive allRows search, it sets offsetamount to the invoice's full tax or to zero. The
 * second refreshInvoiceOffsetAndOutAmount, for trip bills, rebuilds the header total from each
 * trip detail's deductible tax less its transferred-out amount. The stream filters split invoice
 * detail rows on the invoiceitemoffset flag.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;

/**
 * 发票抵扣：可抵扣的发票（专用发票）在发票分录上记有可抵扣税额 offsetamount，其明细记有
 * invoiceitemoffset
 */
public class InvoiceOffsetUtils {

    /**
     * 单据的费用承担公司（未填时为公司）是否一般纳税人（bos_org taxpayertype "1"），一般纳税人可抵扣进项税
     */
    public static boolean deductibleOfTaxPayer(DynamicObject bill) {
        // The property is checked before reading, so a bill type without costcompany, or with it
        // left empty, falls back to company.
        DynamicObject org = bill.getDataEntityType().getProperty("costcompany") != null ? bill.getDynamicObject("costcompany") : null;
        if (org == null) {
            org = bill.getDynamicObject("company");
        }
        // With neither org filled, the answer is false.
        return org != null && "1".equals(org.getString("taxpayertype"));
    }

    /** Whether any of the invoices carries deductible tax. */
    public static boolean isInvoiceOffset(IDataModel model, Set<Long> invoiceHeadIds) {
        // Only invoices whose id is in the given set count; one with a positive offsetamount is
        // enough.
        return model.getEntryEntity("invoiceentry").stream()
                .filter(invoice -> invoiceHeadIds.contains(ErCommonUtils.getPk(invoice.getPkValue())))
                .anyMatch(invoice -> invoice.getBigDecimal("offsetamount").signum() > 0);
    }

    /** The detail rows of deductible invoices. */
    public static Stream<DynamicObject> getOffsetInvoiceItem(Stream<DynamicObject> invoiceItems) {
        // This filter and getNotOffsetInvoiceItem are complements; each consumes the stream it is
        // given.
        return invoiceItems.filter(item -> item.getBoolean("invoiceitemoffset"));
    }

    /** The detail rows of invoices that are not deductible. */
    public static Stream<DynamicObject> getNotOffsetInvoiceItem(Stream<DynamicObject> invoiceItems) {
        return invoiceItems.filter(item -> !item.getBoolean("invoiceitemoffset"));
    }

    /**
     * Recomputes the deductible tax of the invoices from the expense rows they are still linked
     * to: the whole tax when the invoice is deductible and one of those rows has an expense item
     * that may be deducted, else 0.
     */
    public static void refreshInvoiceOffsetAndOutAmount(IFormView view, Set<Long> invoiceHeadIds, BillExpenseInfoFildKeyType billType) {
        IDataModel model = view.getModel();
        for (int i = 0; i < model.getEntryRowCount("invoiceentry"); i++) {
            DynamicObject invoice = model.getEntryRowEntity("invoiceentry", i);
            Long invoiceId = ErCommonUtils.getPk(invoice.getPkValue());
            // Invoices outside the set keep their current offsetamount.
            if (!invoiceHeadIds.contains(invoiceId)) {
                continue;
            }
            InvoiceRelation relation = InvoiceUtils2.getInvoiceRelation(view, RelationMainView.VIEW_INVOICE, invoiceId);
            // All three must hold. Example: a deductible invoice linked to two expense rows, one
            // of whose expense items allows offset, gets its whole taxamount_invoice; if neither
            // item allows offset, it gets 0.
            boolean deductible = isSpecial(model, invoiceId) && relation != null
                    && relation.getOtherViewIds().stream().anyMatch(expenseId -> itemOffset(model, billType, expenseId));
            model.setValue("offsetamount", deductible ? invoice.getBigDecimal("taxamount_invoice") : BigDecimal.ZERO, i);
        }
    }

    /**
     * An invoice counts as deductible when any of its detail rows carries the invoiceitemoffset
     * flag.
     */
    private static boolean isSpecial(IDataModel model, Long invoiceId) {
        return model.getEntryEntity("invoiceitementry").stream()
                .anyMatch(item -> item.getLong("invoiceheadentryid") == invoiceId && item.getBoolean("invoiceitemoffset"));
    }

    private static boolean itemOffset(IDataModel model, BillExpenseInfoFildKeyType billType, Long expenseId) {
        // Searches the expense entry wherever it sits in the bill; the first row with the id
        // decides, and its expense item's offset flag is the result.
        for (DynamicObject row : allRows(model.getDataEntity(true), billType.getEntryKey())) {
            if (expenseId.equals(ErCommonUtils.getPk(row.getPkValue()))) {
                DynamicObject item = row.getDynamicObject(billType.getItemKey());
                return item != null && item.getBoolean(billType.getItemOffsetKey());
            }
        }
        // An id that matches no row does not allow offset.
        return false;
    }

    /** The rows of an entry wherever it sits (top level or under the rows of a parent entry). */
    private static List<DynamicObject> allRows(DynamicObject obj, String entryKey) {
        List<DynamicObject> rows = new ArrayList<>();
        // When the entry is on this object, only its rows are returned and nothing deeper is
        // searched.
        if (obj.getDataEntityType().getProperty(entryKey) != null) {
            rows.addAll(obj.getDynamicObjectCollection(entryKey));
            return rows;
        }
        // Otherwise, each entry's rows are searched in turn for the entry key; the result is empty
        // when the entry exists nowhere.
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    rows.addAll(allRows(row, entryKey));
                }
            }
        }
        return rows;
    }

    /** 进项转出额变化后：表头冲销金额 totaloffsetamount 为各明细可抵扣税额减去转出额（不小于 0）之和。 */
    public static void refreshInvoiceOffsetAndOutAmount(IFormView view, int rowIndex, int parentIndex) {
        IDataModel model = view.getModel();
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject trip : model.getEntryEntity("tripentry")) {
            for (DynamicObject detail : trip.getDynamicObjectCollection("entryentity")) {
                // Each detail adds its own difference, floored at zero. Example: deductible tax
                // 100 with 30 transferred out adds 70; with 130 transferred out it adds 0, not
                // -30.
                total = total.add(detail.getBigDecimal("deductibletax").subtract(detail.getBigDecimal("iteminoutamount")).max(BigDecimal.ZERO));
            }
        }
        // The total is rebuilt from every detail of every trip, not only the changed row.
        model.setValue("totaloffsetamount", total);
    }
}
