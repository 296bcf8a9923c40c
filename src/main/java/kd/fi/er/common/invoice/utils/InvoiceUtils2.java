package kd.fi.er.common.invoice.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;

/**
 * 发票与费用关联关系及分录行号的缓存工具。
 *
 * Links between invoice rows and expense (or trip detail) rows come from two places: detail rows
 * of "invoiceitementry" whose "itementryid" is set (auto-matched invoices) and rows of the
 * sub-entry "invoiceandexpense" under an expense row (invoices linked by hand). Row indexes and
 * relations are kept per thread; a cached value is used only while the rows it was built from
 * are unchanged, and the clear methods drop it after rows were deleted.
 */
public class InvoiceUtils2 {

    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private static final String INDEXES = "indexes.";
    private static final String RELATION = "relation";

    /** Row indexes (ascending) of the entry rows whose pk is one of ids; ids not in the entry are skipped. */
    public static int[] getIndexes(IDataModel model, String entryKey, Set<Long> ids) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        if (rows == null || ids == null || ids.isEmpty()) {
            return new int[0];
        }
        IndexCache cache = (IndexCache) CACHE.get().get(INDEXES + entryKey);
        if (cache == null || !cache.isFor(rows)) {
            cache = new IndexCache(rows);
            CACHE.get().put(INDEXES + entryKey, cache);
        }
        IndexCache found = cache;
        return ids.stream().map(found.indexes::get).filter(Objects::nonNull).mapToInt(Integer::intValue).sorted().toArray();
    }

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

    public static void clearIndexesCache(String entryKey) {
        CACHE.get().remove(INDEXES + entryKey);
    }

    /** Drops the cached relations and link maps. */
    public static void clearCacheRelation() {
        CACHE.get().keySet().removeIf(key -> !key.startsWith(INDEXES));
    }

    /**
     * The relation of one row: from an expense row, the invoices linked to it; from an invoice
     * row, the expense rows it is linked to. Null when the row has no link.
     */
    public static InvoiceRelation getInvoiceRelation(IFormView view, RelationMainView mainView, Long id) {
        Links links = links(view.getModel(), RELATION, false);
        Map<Long, Set<Long>> mine = mainView == RelationMainView.VIEW_EXPENSE ? links.byExpense : links.byInvoice;
        Map<Long, Set<Long>> theirs = mainView == RelationMainView.VIEW_EXPENSE ? links.byInvoice : links.byExpense;
        Set<Long> others = mine.get(id);
        if (others == null || others.isEmpty()) {
            return null;
        }
        ItemInvoiceRelationEnum relation;
        if (others.size() > 1) {
            relation = mainView == RelationMainView.VIEW_EXPENSE ? ItemInvoiceRelationEnum.IsNForOne : ItemInvoiceRelationEnum.IsOneForN;
        } else if (theirs.get(others.iterator().next()).size() == 1) {
            relation = ItemInvoiceRelationEnum.IsOneForOne;
        } else {
            relation = mainView == RelationMainView.VIEW_EXPENSE ? ItemInvoiceRelationEnum.IsOneForN : ItemInvoiceRelationEnum.IsNForOne;
        }
        return new InvoiceRelation(relation, new LinkedHashSet<>(others));
    }

    /** Invoice id -> ids of the expense rows it is linked to by hand (invoiceandexpense), cached under the key. */
    public static Map<Long, Set<Long>> nonAutoMapItemMappingInfoCache(IFormView view, IDataModel model, String cacheKey) {
        return links(model, cacheKey, true).byInvoice;
    }

    private static Links links(IDataModel model, String cacheKey, boolean nonAutoOnly) {
        List<List<Long>> pairs = new ArrayList<>();
        DynamicObject bill = model.getDataEntity(true);
        if (!nonAutoOnly && bill.getDataEntityType().getProperty("invoiceitementry") != null) {
            for (DynamicObject item : bill.getDynamicObjectCollection("invoiceitementry")) {
                long expenseId = item.getLong("itementryid");
                if (expenseId != 0L) {
                    pairs.add(Arrays.asList(item.getLong("invoiceheadentryid"), expenseId));
                }
            }
        }
        collectManualLinks(bill, pairs);
        Links cached = (Links) CACHE.get().get(cacheKey);
        if (cached != null && cached.pairs.equals(pairs)) {
            return cached;
        }
        Links links = new Links(pairs);
        CACHE.get().put(cacheKey, links);
        return links;
    }

    /** The invoiceandexpense rows under every row (at any entry depth) that holds them. */
    private static void collectManualLinks(DynamicObject obj, List<List<Long>> pairs) {
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                if ("invoiceandexpense".equals(property.getName())) {
                    pairs.add(Arrays.asList(row.getLong("invoiceentryid"), ((Number) obj.getPkValue()).longValue()));
                } else {
                    collectManualLinks(row, pairs);
                }
            }
        }
    }

    private static final class IndexCache {
        private final DynamicObjectCollection collection;
        private final List<DynamicObject> rows;
        private final List<Object> pks = new ArrayList<>();
        private final Map<Long, Integer> indexes = new HashMap<>();

        private IndexCache(DynamicObjectCollection collection) {
            this.collection = collection;
            this.rows = new ArrayList<>(collection);
            for (int i = 0; i < rows.size(); i++) {
                Object pk = rows.get(i).getPkValue();
                pks.add(pk);
                if (pk instanceof Number) {
                    indexes.put(((Number) pk).longValue(), i);
                }
            }
        }

        private boolean isFor(DynamicObjectCollection current) {
            if (current != collection || current.size() != rows.size()) {
                return false;
            }
            for (int i = 0; i < rows.size(); i++) {
                if (current.get(i) != rows.get(i) || !Objects.equals(current.get(i).getPkValue(), pks.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final class Links {
        private final List<List<Long>> pairs;
        private final Map<Long, Set<Long>> byExpense = new LinkedHashMap<>();
        private final Map<Long, Set<Long>> byInvoice = new LinkedHashMap<>();

        private Links(List<List<Long>> pairs) {
            this.pairs = pairs;
            for (List<Long> pair : pairs) {
                byInvoice.computeIfAbsent(pair.get(0), k -> new LinkedHashSet<>()).add(pair.get(1));
                byExpense.computeIfAbsent(pair.get(1), k -> new LinkedHashSet<>()).add(pair.get(0));
            }
        }
    }
}
