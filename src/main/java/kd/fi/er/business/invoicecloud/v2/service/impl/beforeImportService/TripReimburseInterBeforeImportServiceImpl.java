/*
 * Before invoices already on a trip bill are imported again, finds the invoice entry rows whose
 * serial numbers appear among the context's VOs and records one linked expense id per serial
 * number. It then deletes those rows, their item rows and every link pointing at them. Auto-map
 * links are checked first, and cached manual links only when there are none. The index and
 * relation caches are cleared after the deletion.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 差旅报销重新导入单据上已有的发票前：记下这些发票原关联的行程明细（重新导入后仍关联到它们），
 * 再移除原发票分录、其发票明细及手工关联。
 */
public class TripReimburseInterBeforeImportServiceImpl implements BeforeImportInvoiceService {

    private final InvoiceContext invoiceContext;

    public TripReimburseInterBeforeImportServiceImpl(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
    }

    @Override
    public void process() {
        IDataModel model = invoiceContext.getView().getModel();
        // A serial number on both the bill and the import marks that bill row for replacement.
        Set<String> serialNos = invoiceContext.getInvoiceVOs().stream().map(InvoiceVO::getSerialNo).collect(Collectors.toSet());
        List<Integer> invoiceRows = new ArrayList<>();
        Set<Long> invoiceIds = new HashSet<>();
        for (int i = 0; i < model.getEntryRowCount("invoiceentry"); i++) {
            DynamicObject invoice = model.getEntryRowEntity("invoiceentry", i);
            if (serialNos.contains(invoice.getString("serialno"))) {
                invoiceRows.add(i);
                Long invoiceId = ErCommonUtils.getPk(invoice.getPkValue());
                invoiceIds.add(invoiceId);
                Set<Long> expenseIds = InvoiceUtils.autoMapInvoiceMappingInfo(model.getDataEntity(true)).get(invoiceId);
                if (expenseIds == null) {
                    expenseIds = InvoiceUtils2.nonAutoMapItemMappingInfoCache(invoiceContext.getView(), model, "nonAutoMapItemMappingInfo").get(invoiceId);
                }
                if (expenseIds != null && !expenseIds.isEmpty()) {
                    // Only the first id of the set is kept, so an invoice linked to several
                    // expenses keeps just one of them.
                    invoiceContext.getSerialNoExpenseMap().put(invoice.getString("serialno"), expenseIds.iterator().next());
                }
            }
        }
        // When nothing matched, no rows, links or caches are touched.
        if (invoiceRows.isEmpty()) {
            return;
        }
        List<Integer> itemRows = new ArrayList<>();
        for (int i = 0; i < model.getEntryRowCount("invoiceitementry"); i++) {
            // Item rows belong to an invoice through invoiceheadentryid, which holds that invoice
            // entry's id.
            if (invoiceIds.contains(model.getEntryRowEntity("invoiceitementry", i).getLong("invoiceheadentryid"))) {
                itemRows.add(i);
            }
        }
        removeManualLinks(model.getDataEntity(true), invoiceIds);
        model.beginInit();
        // Item rows go before invoice rows, and each call gets all of its indexes at once, so the
        // indexes collected above still point at the right rows.
        model.deleteEntryRows("invoiceitementry", itemRows.stream().mapToInt(Integer::intValue).toArray());
        model.deleteEntryRows("invoiceentry", invoiceRows.stream().mapToInt(Integer::intValue).toArray());
        model.endInit();
        // Row positions have shifted after the deletes, so the index caches for both entries and
        // the relation cache are cleared.
        InvoiceUtils2.clearIndexesCache("invoiceentry");
        InvoiceUtils2.clearIndexesCache("invoiceitementry");
        InvoiceUtils2.clearCacheRelation();
    }

    /**
     * Recurses through every entry collection of obj and their rows. Rows of invoiceandexpense
     * itself are skipped, and any row type holding an invoiceandexpense collection loses the links
     * whose invoiceentryid is among the removed ids.
     */
    private static void removeManualLinks(DynamicObject obj, Set<Long> invoiceIds) {
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    if ("invoiceandexpense".equals(property.getName())) {
                        continue;
                    }
                    if (row.getDataEntityType().getProperty("invoiceandexpense") != null) {
                        row.getDynamicObjectCollection("invoiceandexpense").removeIf(link -> invoiceIds.contains(link.getLong("invoiceentryid")));
                    }
                    removeManualLinks(row, invoiceIds);
                }
            }
        }
    }
}
