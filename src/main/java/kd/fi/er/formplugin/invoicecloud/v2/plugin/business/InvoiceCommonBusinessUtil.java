/*
 * Works out which rows on the other side of an automatic invoice–expense match must follow a
 * deletion. Each method reads the deleted rows' relations, looks up the other-side ids anywhere in
 * the bill's entry tree through findRow, and returns id sets under fixed string keys that callers
 * read back by name. The LinkedHashSets keep first-seen order, and an id reached through several
 * relations appears only once.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.business;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;

/**
 * 删除发票或费用后，按自动匹配关系找出随之删除或调整的另一方
 */
public class InvoiceCommonBusinessUtil {

    /**
     * After invoice rows were deleted (their detail rows still in place): the expense rows they
     * were linked to. A row that has no invoice left and was generated from the invoice cloud goes
     * with them ("deleteItemIds"); every other one is adjusted ("adjustItemIds").
     */
    public static Map<String, Set<Long>> afterDeleteInvoiceUpdateItemMap(IDataModel model, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        Set<Long> deleteItemIds = new LinkedHashSet<>();
        Set<Long> adjustItemIds = new LinkedHashSet<>();
        // The mapping type is found by entity name, and its itemFromKey says where each expense
        // row came from.
        InvoiceBillMappingType mappingType = ErEntityTypeUtils.getInvoiceMappingType(model.getDataEntityType().getName());
        for (InvoiceRelation relation : deleteInvoiceRelationMap.values()) {
            if (relation == null) {
                continue;
            }
            for (Long expenseId : relation.getOtherViewIds()) {
                DynamicObject expense = findRow(model.getDataEntity(true), expenseId);
                // Expense rows already gone from the bill are ignored.
                if (expense == null) {
                    continue;
                }
                boolean fromCloud = ItemFrom.InvoiceCloud.getValue().equals(expense.getString(mappingType.itemFromKey));
                // Example: a row generated from the invoice cloud, matched only to the deleted
                // invoice, has no auto invoice left and is deleted. A manually entered row, or one
                // still matched to another invoice, is adjusted instead.
                if (fromCloud && InvoiceUtils.getAutoInvoiceInfoByItemId(model, expenseId).isEmpty()) {
                    deleteItemIds.add(expenseId);
                } else {
                    adjustItemIds.add(expenseId);
                }
            }
        }
        Map<String, Set<Long>> result = new HashMap<>(2);
        result.put("deleteItemIds", deleteItemIds);
        result.put("adjustItemIds", adjustItemIds);
        return result;
    }

    /**
     * After expense rows were deleted: the invoices they were matched to that are matched to no
     * remaining expense row ("deleteInvoiceIds").
     */
    public static Map<String, Set<Long>> afterDeleteItemUpdateInvoiceMap(IDataModel model, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        Set<Long> deleteInvoiceIds = new LinkedHashSet<>();
        // Built once from the current bill, this maps each invoice id to the expense ids it is
        // automatically matched to.
        Map<Long, Set<Long>> invoiceExpenses = InvoiceUtils.autoMapInvoiceMappingInfo(model.getDataEntity(true));
        DynamicObject bill = model.getDataEntity(true);
        for (InvoiceRelation relation : deleteExpenseRelationMap.values()) {
            if (relation == null) {
                continue;
            }
            for (Long invoiceId : relation.getOtherViewIds()) {
                // An invoice with no recorded match counts as matched nowhere and is deleted.
                Set<Long> expenseIds = invoiceExpenses.getOrDefault(invoiceId, new LinkedHashSet<>());
                // Example: invoice 7 is matched to expenses 1 and 2. Deleting 1 keeps 7 while 2 is
                // still on the bill and not being deleted. Deleting both, or deleting 1 after 2 is
                // already gone, returns 7.
                boolean matchedElsewhere = expenseIds.stream()
                        .anyMatch(expenseId -> !deleteExpenseRelationMap.containsKey(expenseId) && findRow(bill, expenseId) != null);
                if (!matchedElsewhere) {
                    deleteInvoiceIds.add(invoiceId);
                }
            }
        }
        Map<String, Set<Long>> result = new HashMap<>(2);
        result.put("deleteInvoiceIds", deleteInvoiceIds);
        return result;
    }

    /** The entry row (at any depth) with that id, or null. */
    private static DynamicObject findRow(DynamicObject obj, Long id) {
        // The search is depth-first: each row is checked before its own child entries, and the
        // first match wins.
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                // The row's pk is normalised through ErCommonUtils.getPk before it is compared
                // with the Long id.
                if (id.equals(ErCommonUtils.getPk(row.getPkValue()))) {
                    return row;
                }
                DynamicObject found = findRow(row, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
