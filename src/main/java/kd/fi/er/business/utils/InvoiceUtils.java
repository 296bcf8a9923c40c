/*
 * Reads and keeps up the links between a bill's invoices and its expense rows. Invoices can be
 * matched automatically through invoiceitementry, or linked by hand through invoiceandexpense rows
 * found at any entry depth by rowsHolding. The lookup methods go from an expense row id to invoice
 * rows, or from invoices to expense ids. findItemRow turns an expense id into grid coordinates,
 * using the entry keys from InvoiceBillMappingType. The rest sets form state that follows
 * invoices: the auto-match switch, whether it can be edited, the multi-currency lock, and the
 * over-check flag. removeSign normalizes names for comparison.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;

/**
 * 发票工具：发票分录（invoiceentry）、发票明细分录（invoiceitementry，itementryid 为自动匹配到的
 * 费用明细）与手工关联（费用明细下的子分录 invoiceandexpense，invoiceentryid 为发票）
 */
public class InvoiceUtils {

    /** 与费用明细自动匹配的发票分录 */
    public static List<DynamicObject> getAutoInvoiceInfoByItemId(IDataModel model, Long itemId) {
        // Goes from the expense row's matched invoice details to their invoice head ids.
        Set<Long> invoiceIds = getAutoInvoiceItemByItemId(model, itemId).stream()
                .map(item -> item.getLong("invoiceheadentryid")).collect(Collectors.toSet());
        // The result keeps invoiceentry order, whatever the order of the details.
        return model.getEntryEntity("invoiceentry").stream()
                .filter(invoice -> invoiceIds.contains(ErCommonUtils.getPk(invoice.getPkValue()))).collect(Collectors.toList());
    }

    /** 与费用明细自动匹配的发票明细 */
    public static List<DynamicObject> getAutoInvoiceItemByItemId(IDataModel model, Long itemId) {
        // A null itemId matches nothing, so the list is empty.
        return model.getEntryEntity("invoiceitementry").stream()
                .filter(item -> itemId != null && item.getLong("itementryid") == itemId).collect(Collectors.toList());
    }

    /** 手工关联到费用明细的发票分录 */
    public static List<DynamicObject> getNonAutoInvoiceInfoByItemId(IDataModel model, Long itemId) {
        // A linked-hash set drops invoices linked twice and keeps the order of first link.
        Set<Long> invoiceIds = new LinkedHashSet<>();
        // Expense rows are searched at any entry depth, so trip details under trips are covered.
        for (DynamicObject expense : rowsHolding(model.getDataEntity(true), "invoiceandexpense", new ArrayList<>())) {
            if (itemId != null && itemId.equals(ErCommonUtils.getPk(expense.getPkValue()))) {
                expense.getDynamicObjectCollection("invoiceandexpense").forEach(link -> invoiceIds.add(link.getLong("invoiceentryid")));
            }
        }
        // Link ids with no row in invoiceentry are left out of the result.
        return model.getEntryEntity("invoiceentry").stream()
                .filter(invoice -> invoiceIds.contains(ErCommonUtils.getPk(invoice.getPkValue()))).collect(Collectors.toList());
    }

    /** 自动匹配关系：发票分录 id -> 其明细匹配到的费用明细 id */
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfo(DynamicObject bill) {
        Map<Long, Set<Long>> mapping = new LinkedHashMap<>();
        // A bill type without the invoice detail entry gives an empty map.
        if (bill.getDataEntityType().getProperty("invoiceitementry") == null) {
            return mapping;
        }
        for (DynamicObject item : bill.getDynamicObjectCollection("invoiceitementry")) {
            long expenseId = item.getLong("itementryid");
            // An itementryid of 0 marks a detail that is not matched, and it is skipped.
            if (expenseId != 0L) {
                // Example: two details of invoice 5 matched to expenses 11 and 12 give 5 -> {11,
                // 12}.
                mapping.computeIfAbsent(item.getLong("invoiceheadentryid"), k -> new LinkedHashSet<>()).add(expenseId);
            }
        }
        return mapping;
    }

    /**
     * 费用承担公司变化后的智能匹配发票开关：取公司参数 automapinvoice（未设置为开启）。
     * 单据已有发票时不改变匹配方式。
     */
    public static void changeAutoInvoice(IDataModel model, IFormView view, Long costCompanyId) {
        // Does nothing when the bill has no switch, no cost company, or already holds invoices, so
        // an existing matching mode stays as it is.
        if (model.getProperty("automapinvoice") == null || costCompanyId == null || model.getEntryRowCount("invoiceentry") > 0) {
            return;
        }
        Object parameter = ErCommonUtils.getEMParameter(costCompanyId, "automapinvoice");
        // An unset or empty parameter, "1" or "true" in any case turns matching on; any other
        // value, such as "0", turns it off.
        boolean autoMap = parameter == null || "".equals(parameter.toString()) || "1".equals(parameter.toString())
                || "true".equalsIgnoreCase(parameter.toString());
        model.setValue("automapinvoice", autoMap);
    }

    /** The matching switch can be changed only while the bill holds no invoices. */
    public static void updateAutomapinvoiceEnable(IFormView view, String key) {
        IDataModel model = view.getModel();
        // A bill type without an invoice entry counts as holding no invoices.
        boolean noInvoice = model.getProperty("invoiceentry") == null || model.getEntryRowCount("invoiceentry") == 0;
        view.setEnable(noInvoice, key);
    }

    /**
     * 发票币别与本位币不同时，单据设为多币别并锁定多币别开关
     */
    public static void lockCurrency(IFormView view, Set<Long> currencyIds) {
        IDataModel model = view.getModel();
        if (model.getProperty("iscurrency") == null) {
            return;
        }
        Long billCurrencyId = ErCommonUtils.getPk(model.getValue("currency"));
        // Null ids are ignored. Example: a bill in currency 1 with invoices in {1, 2} is locked;
        // with {1} or {null} nothing changes.
        boolean foreign = currencyIds.stream().anyMatch(id -> id != null && !id.equals(billCurrencyId));
        if (foreign) {
            model.setValue("iscurrency", Boolean.TRUE);
            // Only switches on and locks; the switch is not released here when foreign invoices
            // are removed.
            view.setEnable(Boolean.FALSE, "iscurrency");
        }
    }

    /** The text without blanks, punctuation and symbols (half or full width), for comparing names; null stays null. */
    public static String removeSign(String text) {
        // Drops whitespace and Unicode punctuation and symbols, so "A 公司（北京）" and "A公司(北京)" both
        // become "A公司北京".
        return text == null ? null : text.replaceAll("[\\s\\p{Zs}\\p{P}\\p{S}]", "");
    }

    /**
     * The position of an expense (or trip detail) row by its id: {row, parent row}; the parent row
     * is -1 for a top-level entry. Null when no row has that id.
     */
    public static int[] findItemRow(IDataModel model, InvoiceBillMappingType mappingType, long itemId) {
        // With no parent entry, a match returns {row, -1}.
        if (mappingType.parentEntryKey == null) {
            DynamicObjectCollection rows = model.getEntryEntity(mappingType.entryKey);
            for (int i = 0; i < rows.size(); i++) {
                if (itemId == rows.get(i).getLong("id")) {
                    return new int[]{i, -1};
                }
            }
            return null;
        }
        // Otherwise each parent row's sub-entry is scanned; the first id found gives {row within
        // that parent, parent index}.
        DynamicObjectCollection parents = model.getDataEntity(true).getDynamicObjectCollection(mappingType.parentEntryKey);
        for (int p = 0; p < parents.size(); p++) {
            DynamicObjectCollection rows = parents.get(p).getDynamicObjectCollection(mappingType.entryKey);
            for (int i = 0; i < rows.size(); i++) {
                if (itemId == rows.get(i).getLong("id")) {
                    return new int[]{i, p};
                }
            }
        }
        return null;
    }

    /** The rows (at any entry depth under obj) whose type has the given sub-entry. */
    private static List<DynamicObject> rowsHolding(DynamicObject obj, String subEntry, List<DynamicObject> found) {
        // Walks every entry property, so rows of several entries, and rows inside them, are all
        // collected into the caller's list.
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    if (row.getDataEntityType().getProperty(subEntry) != null) {
                        found.add(row);
                    }
                    // The walk continues below a matching row too, so nested rows that hold the
                    // sub-entry are also found.
                    rowsHolding(row, subEntry, found);
                }
            }
        }
        return found;
    }

    /**
     * 明细的发票超标检查 overcheck：选了费用项目且该项目不是免票（noinvoice）时检查；isTripDetail 为行程下的费用明细
     * （按 parentIndex 行程定位）。
     */
    public static void setOverCheckByExpenseItem(IDataModel model, Object expenseItem, int rowIndex, int parentIndex, boolean isTripDetail) {
        // A missing or non-object expense item turns the check off.
        boolean check = expenseItem instanceof DynamicObject && !((DynamicObject) expenseItem).getBoolean("noinvoice");
        // Trip details need the parent trip index; other rows are addressed by row alone.
        if (isTripDetail) {
            model.setValue("overcheck", check, rowIndex, parentIndex);
        } else {
            model.setValue("overcheck", check, rowIndex);
        }
    }
}
