package kd.fi.er.common.invoice.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 发票分录公共方法；发票与费用明细的关联按页面缓存
 */
public class InvoiceUtils2 {

    /** Page id -> (invoice row pk -> pks of the expense rows linked to it). */
    private static final Map<String, Map<Long, Set<Long>>> RELATION_CACHE = new ConcurrentHashMap<>();

    /** The indexes of all rows of the entry. */
    public static int[] getIndexes(IDataModel model, String entry) {
        return IntStream.range(0, model.getEntryRowCount(entry)).toArray();
    }

    /** The pks of the rows at the indexes (rows without a pk are left out). */
    public static List<Long> getPkValueSet(IDataModel model, String entry, int[] indexes) {
        List<Long> pks = new ArrayList<>();
        for (int index : indexes) {
            Long pk = ErCommonUtils.getPk(model.getEntryRowEntity(entry, index).getPkValue());
            if (pk != null && pk != 0L) {
                pks.add(pk);
            }
        }
        return pks;
    }

    public static void clearCacheRelation() {
        RELATION_CACHE.clear();
    }

    /**
     * Invoice row pk -> the expense rows linked to it: an expense row's sub-entry
     * invoiceandexpense names its invoices by serial number (invoiceexpserialno = the invoice row's
     * serialno). Cached for the page until clearCacheRelation.
     */
    public static Map<Long, Set<Long>> getExpenseIdsByInvoice(IFormView view) {
        return RELATION_CACHE.computeIfAbsent(view.getPageId(), pageId -> {
            IDataModel model = view.getModel();
            Map<String, Long> invoiceBySerial = new HashMap<>();
            for (DynamicObject invoice : model.getEntryEntity("invoiceentry")) {
                invoiceBySerial.put(invoice.getString("serialno"), ErCommonUtils.getPk(invoice.getPkValue()));
            }
            Map<Long, Set<Long>> relation = new HashMap<>();
            for (DynamicObject expense : model.getEntryEntity("expenseentryentity")) {
                for (DynamicObject link : expense.getDynamicObjectCollection("invoiceandexpense")) {
                    Long invoiceId = invoiceBySerial.get(link.getString("invoiceexpserialno"));
                    if (invoiceId != null) {
                        relation.computeIfAbsent(invoiceId, k -> new HashSet<>()).add(ErCommonUtils.getPk(expense.getPkValue()));
                    }
                }
            }
            return relation;
        });
    }
}
