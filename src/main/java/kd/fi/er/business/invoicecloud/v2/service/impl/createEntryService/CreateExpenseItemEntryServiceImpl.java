package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 为导入的每张发票生成一行费用明细并与发票关联。
 *
 * The row carries the invoice's total (a billing pool's invoice: the pool's usable balance) as its
 * amount and approved amount, its currency and number,
 * the invoice date (or the bill date when the plugin does not use the expense date), and the tax:
 * deductible (special) invoices put their tax in the tax amount and the deductible tax; other
 * invoices count their tax in the amount, unless the company imports non-deductible tax as tax.
 * With auto-matching the invoice's detail rows point at the new row (itementryid); otherwise a
 * row of the sub-entry invoiceandexpense under the new row points at the invoice. An invoice
 * that already has its expense row (re-imported) is only linked again.
 */
public class CreateExpenseItemEntryServiceImpl implements IInvoiceService {

    protected final InvoiceContext invoiceContext;

    public CreateExpenseItemEntryServiceImpl(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
    }

    @Override
    public void process() {
        IDataModel model = invoiceContext.getExtView().getModel();
        InvoiceBillMappingType mapping = invoiceContext.getMappingType();
        boolean taxAsTax = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(invoiceContext.getCostCompanyId());
        Map<Long, Long> invoiceExpenseMap = invoiceContext.getInvoiceExpenseMap();
        for (InvoiceEntryBO entryBO : invoiceContext.getInvoiceEntryBOs()) {
            Long invoiceId = entryBO.getInvoiceEntryId();
            Long expenseId = invoiceExpenseMap.get(invoiceId);
            if (expenseId == null) {
                expenseId = createExpenseRow(model, mapping, entryBO, taxAsTax);
                invoiceExpenseMap.put(invoiceId, expenseId);
            }
            link(model, mapping, entryBO, expenseId);
        }
    }

    private long createExpenseRow(IDataModel model, InvoiceBillMappingType mapping, InvoiceEntryBO entryBO, boolean taxAsTax) {
        int parentRow = -1;
        if (mapping.parentEntryKey != null) {
            parentRow = parentRowFor(model, entryBO);
            model.setEntryCurrentRowIndex(mapping.parentEntryKey, parentRow);
        }
        int row = model.createNewEntryRow(mapping.entryKey);
        long expenseId = DBServiceHelper.genGlobalLongId();
        model.getEntryRowEntity(mapping.entryKey, row).set("id", expenseId);
        BigDecimal tax = entryBO.isOffset() || taxAsTax ? entryBO.getTaxAmount() : BigDecimal.ZERO;
        BigDecimal amount = entryBO.getBillingPoolId() == null ? entryBO.getTotalAmount() : entryBO.getOriBalanceAmount();
        set(model, mapping.currencyKey, entryBO.getCurrencyId(), row);
        set(model, mapping.dateKey, invoiceContext.isUseExpenseDate() ? entryBO.getInvoiceDate() : model.getValue("bizdate"), row);
        set(model, mapping.amountKey, amount, row);
        set(model, mapping.approveAmountKey, amount, row);
        set(model, mapping.taxAmountKey, tax, row);
        set(model, mapping.taxRateKey, tax.signum() == 0 ? BigDecimal.ZERO : entryBO.getTaxRate(), row);
        set(model, mapping.deductibleTaxKey, entryBO.isOffset() ? entryBO.getTaxAmount() : BigDecimal.ZERO, row);
        set(model, mapping.offsetKey, entryBO.isOffset(), row);
        set(model, mapping.invoiceNoKey, entryBO.getInvoiceNo(), row);
        set(model, mapping.invoiceCodeKey, entryBO.getInvoiceCode(), row);
        set(model, mapping.itemFromKey, ItemFrom.InvoiceCloud.getValue(), row);
        return expenseId;
    }

    /** The parent (trip) row that a detail row of the invoice goes under: the current one, made when there is none. */
    protected int parentRowFor(IDataModel model, InvoiceEntryBO entryBO) {
        String parentKey = invoiceContext.getMappingType().parentEntryKey;
        if (model.getEntryRowCount(parentKey) == 0) {
            return model.createNewEntryRow(parentKey);
        }
        return Math.max(0, model.getEntryCurrentRowIndex(parentKey));
    }

    private void link(IDataModel model, InvoiceBillMappingType mapping, InvoiceEntryBO entryBO, long expenseId) {
        Long invoiceId = entryBO.getInvoiceEntryId();
        IDataModel invoiceModel = invoiceContext.getView().getModel();
        if (invoiceContext.isAutoMapInvoice()) {
            for (DynamicObject item : invoiceModel.getEntryEntity("invoiceitementry")) {
                if (item.getLong("invoiceheadentryid") == invoiceId) {
                    item.set("itementryid", expenseId);
                }
            }
            return;
        }
        int[] position = InvoiceUtils.findItemRow(model, mapping, expenseId);
        DynamicObject expenseRow = position[1] < 0 ? model.getEntryEntity(mapping.entryKey).get(position[0])
                : model.getDataEntity(true).getDynamicObjectCollection(mapping.parentEntryKey).get(position[1])
                        .getDynamicObjectCollection(mapping.entryKey).get(position[0]);
        DynamicObjectCollection links = expenseRow.getDynamicObjectCollection("invoiceandexpense");
        DynamicObject link = links.addNew();
        link.set("id", DBServiceHelper.genGlobalLongId());
        link.set("seq", links.size());
        link.set("invoiceentryid", invoiceId);
        link.set("invoiceexpserialno", entryBO.getSerialNo());
        for (int i = 0; i < invoiceModel.getEntryRowCount("invoiceentry"); i++) {
            if (invoiceId.equals(invoiceModel.getEntryRowEntity("invoiceentry", i).getPkValue()) && invoiceModel.getProperty("ismapexpense") != null) {
                invoiceModel.setValue("ismapexpense", "1", i);
            }
        }
    }

    protected static void set(IDataModel model, String field, Object value, int row) {
        if (field != null && model.getProperty(field) != null) {
            model.setValue(field, value, row);
        }
    }
}
