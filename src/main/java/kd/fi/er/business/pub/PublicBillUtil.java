package kd.fi.er.business.pub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;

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
}
