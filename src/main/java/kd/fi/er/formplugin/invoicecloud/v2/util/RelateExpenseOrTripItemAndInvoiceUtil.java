package kd.fi.er.formplugin.invoicecloud.v2.util;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;

/**
 * 发票与费用明细关联金额
 */
public class RelateExpenseOrTripItemAndInvoiceUtil {

    /**
     * Each invoice's current expense amount (currentexpenseamount) becomes the approved amount of
     * the expense rows linked to it, where each of those rows is linked to this invoice alone (1:1
     * and N:1); an invoice shared with other invoices' expenses is left as it is.
     */
    public static void updateInvoiceInfoCurrentExpenseAmountByInvoiceId(IFormView view, Set<Long> invoiceIds) {
        IDataModel model = view.getModel();
        Map<Long, Set<Long>> relation = InvoiceUtils2.getExpenseIdsByInvoice(view);
        for (int i = 0; i < model.getEntryRowCount("invoiceentry"); i++) {
            Long invoiceId = ErCommonUtils.getPk(model.getEntryRowEntity("invoiceentry", i).getPkValue());
            Set<Long> expenseIds = relation.getOrDefault(invoiceId, Collections.emptySet());
            if (!invoiceIds.contains(invoiceId) || expenseIds.isEmpty() || relation.entrySet().stream()
                    .anyMatch(e -> !e.getKey().equals(invoiceId) && !Collections.disjoint(e.getValue(), expenseIds))) {
                continue;
            }
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject expense : model.getEntryEntity("expenseentryentity")) {
                if (expenseIds.contains(ErCommonUtils.getPk(expense.getPkValue()))) {
                    amount = amount.add(expense.getBigDecimal("expeapprovecurramount"));
                }
            }
            model.setValue("currentexpenseamount", amount, i);
        }
    }
}
