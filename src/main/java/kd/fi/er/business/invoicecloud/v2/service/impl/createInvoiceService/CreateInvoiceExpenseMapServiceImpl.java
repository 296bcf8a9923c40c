/*
 * Writes the imported invoices into the invoice view's model and prepares the link to their
 * expense rows. For each invoice business object it creates an invoiceentry row with a new global
 * id, writes that id back onto the object, and fills the header fields. It then adds one
 * invoiceitementry row for each detail item of that invoice. Finally it records, in the context's
 * invoice-to-expense map, the expense row already known for the invoice's serial number. The
 * expense-row service reads both the ids and this map, so it must run after this one.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import java.math.BigDecimal;

import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 新增发票分录及发票明细分录，并登记每张发票对应的费用明细（重新导入的发票对应原费用明细，
 * 其余待生成）。发票字段逐个赋值，单据上的字段规则（币别汇率、折算金额等）随之执行。
 */
public class CreateInvoiceExpenseMapServiceImpl implements CreateInvoiceServiceI {

    private final InvoiceContext invoiceContext;

    public CreateInvoiceExpenseMapServiceImpl(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
    }

    @Override
    public void process() {
        IDataModel model = invoiceContext.getView().getModel();
        for (InvoiceEntryBO entryBO : invoiceContext.getInvoiceEntryBOs()) {
            // The row id is set explicitly rather than left to the save. The same id can then tie
            // detail rows and expense rows to this invoice while the bill is still unsaved.
            int row = model.createNewEntryRow("invoiceentry");
            long invoiceId = DBServiceHelper.genGlobalLongId();
            model.getEntryRowEntity("invoiceentry", row).set("id", invoiceId);
            // Later steps find this invoice through this id. They compare it with
            // invoiceheadentryid on detail rows, use it as the key of the expense map, and store
            // it in invoiceentryid on link rows.
            entryBO.setInvoiceEntryId(invoiceId);
            // An invoice taken from a billing pool is marked as manually added rather than as
            // coming from the invoice cloud.
            boolean pool = entryBO.getBillingPoolId() != null;
            set(model, "invoicefrom", (pool ? InvoiceFrom.ManualAdd : InvoiceFrom.InvoiceCloud).getValue(), row);
            set(model, "invoicecurrency", entryBO.getCurrencyId(), row);
            set(model, "invoicetype", entryBO.getInvoiceType(), row);
            set(model, "invoicetypeid", entryBO.getInvoiceTypeId(), row);
            set(model, "invoicecode", entryBO.getInvoiceCode(), row);
            set(model, "invoiceno", entryBO.getInvoiceNo(), row);
            set(model, "invoicedate", entryBO.getInvoiceDate(), row);
            set(model, "totalamount", entryBO.getTotalAmount(), row);
            set(model, "taxamount_invoice", entryBO.getTaxAmount(), row);
            set(model, "taxrate_invoice", entryBO.getTaxRate(), row);
            set(model, "alltaxrate", entryBO.getAllTaxRate(), row);
            set(model, "offsetamount", entryBO.isOffset() ? entryBO.getTaxAmount() : BigDecimal.ZERO, row);
            // 无购方税号的发票开给个人
            set(model, "personalinvoice", StringUtils.isBlank(entryBO.getBuyerTaxNo()) ? "1" : "0", row);
            set(model, "buyerorgname", entryBO.getBuyerOrgName(), row);
            set(model, "buyertaxno", entryBO.getBuyerTaxNo(), row);
            set(model, "makeoutcompname", entryBO.getMakeOutCompanyName(), row);
            set(model, "serialno", entryBO.getSerialNo(), row);
            set(model, "ie_validatest", entryBO.getValidateStatus(), row);
            set(model, "validatemessage", entryBO.getValidateMessage(), row);
            set(model, "remark_invoice", StringUtils.abbreviate(entryBO.getRemark_Invoice(), 1024), row);
            set(model, "passengername", entryBO.getPassengerName(), row);
            set(model, "invoiceairportconstfee", entryBO.getAirportConstructionFee(), row);
            set(model, "invoicegoodsname", entryBO.getGoodsName(), row);
            set(model, "seatgrade", entryBO.getSeatGrade(), row);
            set(model, "invaddr", entryBO.getDownloadUrl(), row);
            // The expense-row service also uses this same pool balance as the row's amount, in
            // place of the invoice total.
            if (pool) {
                // 账单池发票：本次报销其可报销余额
                set(model, "ispool", true, row);
                set(model, "billingpoolid", entryBO.getBillingPoolId(), row);
                set(model, "oribalanceamount", entryBO.getOriBalanceAmount(), row);
                set(model, "poolreimburseamount", entryBO.getOriBalanceAmount(), row);
            }
            // Items are matched to their invoice by object identity, not by equals, so each item
            // must hold the very instance found in the invoice list. The scan runs over all items
            // once for every invoice.
            for (InvoiceItemEntryBO itemBO : invoiceContext.getInvoiceItemEntryBOs()) {
                if (itemBO.getInvoiceEntryBO() == entryBO) {
                    // The invoice's serial number and deductible flag are copied onto every item
                    // row, so each row carries them without looking up its header.
                    createItemRow(model, itemBO, invoiceId, entryBO.getSerialNo(), entryBO.isOffset());
                }
            }
            // When no earlier expense row exists for the serial number, the key is stored with a
            // null value. The expense-row service treats that the same as a missing key and
            // creates a new row.
            invoiceContext.getInvoiceExpenseMap().put(invoiceId, invoiceContext.getSerialNoExpenseMap().get(entryBO.getSerialNo()));
        }
    }

    /**
     * Each item row gets its own global id. invoiceheadentryid holds the parent invoice id, which
     * auto-matching compares in order to point the item at its expense row.
     */
    private static void createItemRow(IDataModel model, InvoiceItemEntryBO itemBO, long invoiceId, String serialNo, boolean offset) {
        int row = model.createNewEntryRow("invoiceitementry");
        model.getEntryRowEntity("invoiceitementry", row).set("id", DBServiceHelper.genGlobalLongId());
        set(model, "invoiceheadentryid", invoiceId, row);
        set(model, "invoiceitemserialno", serialNo, row);
        set(model, "invoiceitemoffset", offset, row);
        set(model, "goodsname", itemBO.getGoodsName(), row);
        set(model, "goodscode", itemBO.getGoodsCode(), row);
        set(model, "specmodel", itemBO.getSpecModel(), row);
        set(model, "unit", itemBO.getUnit(), row);
        set(model, "num", itemBO.getNum(), row);
        set(model, "unitprice", itemBO.getUnitPrice(), row);
        set(model, "excludeamount", itemBO.getExcludeAmount(), row);
        set(model, "invoiceitemtaxrate", itemBO.getInvoiceItemTaxRate(), row);
        set(model, "invoiceitemtaxamout", itemBO.getInvoiceItemTaxAmout(), row);
    }

    /**
     * A field the form does not define is skipped without error, so the same service can fill
     * forms that lack some of these fields.
     */
    private static void set(IDataModel model, String field, Object value, int row) {
        if (model.getProperty(field) != null) {
            model.setValue(field, value, row);
        }
    }
}
