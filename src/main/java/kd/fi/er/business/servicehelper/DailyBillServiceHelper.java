package kd.fi.er.business.servicehelper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 日常费用单据服务
 */
public class DailyBillServiceHelper {

    /**
     * After the company or cost company changed: the bill currency becomes their base currency,
     * and so do the expense rows' currencies when the bill is not multi-currency.
     */
    public static void refreshCurrency(IFormView view, ChangeData[] changeSet) {
        IDataModel model = view.getModel();
        Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(ErCommonUtils.getPk(model.getValue("company")),
                ErCommonUtils.getPk(model.getValue("costcompany")));
        if (currencyId == null || currencyId.equals(ErCommonUtils.getPk(model.getValue("currency")))) {
            return;
        }
        model.setValue("currency", currencyId);
        if (!Boolean.TRUE.equals(model.getValue("iscurrency"))) {
            for (int i = 0; i < model.getEntryRowCount("expenseentryentity"); i++) {
                model.setValue("entrycurrency", currencyId, i);
            }
        }
    }
}
