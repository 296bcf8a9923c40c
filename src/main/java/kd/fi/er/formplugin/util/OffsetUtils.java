/*
 * Keeps header and invoice fields in step with the bill's entries. The header gets a loan
 * write-off total summed by AmountUtils. The invoice rows linked to a trip detail row get reasons
 * copied to them through setInvoiceValue.
 */
package kd.fi.er.formplugin.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 冲销金额汇总
 */
public class OffsetUtils {

    /** The header's loan write-off total (loanoffsetamount): the bill-currency write-offs of the loan rows. */
    public static void setHeadSumOffsetAmount(IDataModel model) {
        // Bills whose entity has no loanoffsetamount are left untouched.
        if (model.getProperty("loanoffsetamount") != null) {
            model.setValue("loanoffsetamount", AmountUtils.getEntryAmount(model, "writeoffmoney", "curraccloanamount"));
        }
    }

    /** 行程明细的进项转出原因带到它关联的发票（invoiceandexpense 记下的发票行）。 */
    public static void updateInvoiceOutReason(int rowIndex, int parentIndex, String reason, IFormView view) {
        setInvoiceValue(rowIndex, parentIndex, "reasonfortransferout", reason, view);
    }

    /** 行程明细的不可抵扣原因带到它关联的发票。 */
    public static void updateInvoiceNoDeductionReason(int rowIndex, int parentIndex, String reason, IFormView view) {
        setInvoiceValue(rowIndex, parentIndex, "nodeductionreason", reason, view);
    }

    private static void setInvoiceValue(int rowIndex, int parentIndex, String field, String value, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject trip = model.getEntryRowEntity("tripentry", parentIndex);
        // An absent trip row, or a detail index outside its entryentity, ends the call with
        // nothing changed.
        if (trip == null || rowIndex < 0 || rowIndex >= trip.getDynamicObjectCollection("entryentity").size()) {
            return;
        }
        // The detail's links give the invoice row ids. For example, links to 11 and 12, among
        // invoice rows with pks 11, 12 and 13, set the field on the first two rows only.
        Set<Long> invoiceIds = new HashSet<>();
        for (DynamicObject link : trip.getDynamicObjectCollection("entryentity").get(rowIndex).getDynamicObjectCollection("invoiceandexpense")) {
            invoiceIds.add(link.getLong("invoiceentryid"));
        }
        for (int i = 0; i < model.getEntryRowCount("invoiceentry"); i++) {
            if (invoiceIds.contains(ErCommonUtils.getPk(model.getEntryRowEntity("invoiceentry", i).getPkValue()))) {
                model.setValue(field, value, i);
            }
        }
        // The grid is refreshed once after all rows are set, even when no row matched.
        view.updateView("invoiceentry");
    }
}
