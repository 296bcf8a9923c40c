package kd.fi.er.business.pub;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.field.writeoffmoney.PrePayContractWriteOffFields;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;

/**
 * 对公单据公共方法：辅助核算（供应商、客户）随组织刷新
 */
public class PublicBillUtil {

    private static final String[] HEAD_FIELDS = {"supplier", "customer"};
    private static final String[] ENTRY_FIELDS = {"entrysupplier", "entrycustomer"};

    /** Clears the header supplier and customer that are not usable in the org (the changed field names it). */
    public static void refreshSuplier(IDataModel model, String changedField, Long companyId) {
        for (String field : HEAD_FIELDS) {
            clearIfNotUsable(model, field, -1, companyId);
        }
    }

    /** The same for the expense rows' supplier and customer: one row, or every row when row is -1. */
    public static void refreshEntrySuplier(IDataModel model, String changedField, Long companyId, int row) {
        for (String field : ENTRY_FIELDS) {
            if (model.getProperty(field) == null) {
                continue;
            }
            if (row >= 0) {
                clearIfNotUsable(model, field, row, companyId);
            } else {
                for (int i = 0; i < model.getEntryRowCount("expenseentryentity"); i++) {
                    clearIfNotUsable(model, field, i, companyId);
                }
            }
        }
    }

    /** 发票分录：费用承担公司启用了发票云，或单据已有发票时显示 */
    public static void showInvoiceEntry(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty("invoiceentry") == null) {
            return;
        }
        boolean enabled = model.getProperty("costcompany") != null
                && KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(model.getValue("costcompany")));
        view.setVisible(enabled || model.getEntryRowCount("invoiceentry") > 0, "invoiceentry");
    }

    private static void clearIfNotUsable(IDataModel model, String field, int row, Long orgId) {
        if (!(model.getProperty(field) instanceof BasedataProp)) {
            return;
        }
        DynamicObject value = (DynamicObject) model.getValue(field, row);
        String entity = ((BasedataProp) model.getProperty(field)).getBaseEntityId();
        if (value != null && !QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", value.getPkValue()),
                BaseDataServiceHelper.getBaseDataFilter(entity, orgId)})) {
            model.setValue(field, null, row);
        }
    }

    /** A bill paying an employee (billpayerid): the first account row pays that employee's default payee record. */
    public static void refreshAccountEntry(IDataModel model) {
        Long userId = ErCommonUtils.getPk(model.getValue("billpayerid"));
        DynamicObject payee = userId == null ? null : PayeeServiceHelper.getDefaultAccount(userId);
        if (payee == null) {
            return;
        }
        if (model.getEntryRowCount("accountentry") == 0) {
            model.createNewEntryRow("accountentry");
        }
        model.setValue("payertype", "er_payeer", 0);
        model.setValue("payer", payee.get("id"), 0);
    }

    /** The approved expense amounts are written off against the contract rows in order, each up to its balance. */
    public static void writeOffContract(IDataModel model, PublicContractWriteOffFields fields) {
        allocate(model, fields.getEntryKey(), fields.getBalanceKey(), fields.getWriteOffKey(),
                AmountUtils.getEntryAmount(model, "expenseentryentity", fields.getExpenseAmountKey()));
    }

    /** The unpaid expense amounts are prepaid against the contract rows in order, each up to its unpaid amount. */
    public static void calPreContractMoney(IDataModel model, PrePayContractWriteOffFields fields) {
        allocate(model, fields.getEntryKey(), fields.getBalanceKey(), fields.getWriteOffKey(),
                AmountUtils.getEntryAmount(model, "expenseentryentity", fields.getExpenseAmountKey()));
    }

    private static void allocate(IDataModel model, String entry, String balanceKey, String writeOffKey, BigDecimal total) {
        BigDecimal remaining = total;
        for (int i = 0; i < model.getEntryRowCount(entry); i++) {
            BigDecimal amount = remaining.min((BigDecimal) model.getValue(balanceKey, i)).max(BigDecimal.ZERO);
            model.setValue(writeOffKey, amount, i);
            remaining = remaining.subtract(amount);
        }
    }

    /** The contract row's write-off in the bill currency, by the row's rate and quote type. */
    public static void refreshContractCurrWriteAmount(IDataModel model, BigDecimal writeOffAmount, int rowIndex) {
        AmountUtils.refreshCurrAmount(model, writeOffAmount, "currcontractwriteoff", "contractexchangerate",
                "contractquotetype", rowIndex);
    }

    /** Redraws the write-off amounts of the contract rows. */
    public static void updateContractWriteoffView(IDataModel model, IFormView view) {
        for (int i = 0; i < model.getEntryRowCount("contractentry"); i++) {
            ErCommonUtils.updateView(view, i, new String[]{"contractwriteoff", "currcontractwriteoff"});
        }
    }
}
