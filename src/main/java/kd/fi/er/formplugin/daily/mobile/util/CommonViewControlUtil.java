package kd.fi.er.formplugin.daily.mobile.util;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 费用单据界面控制
 */
public class CommonViewControlUtil {

    /**
     * 抵扣后金额的显示：启用发票税额抵扣且有明细带可抵扣税额时，显示明细的可抵扣税额
     */
    public static void setExpenseAmount(IDataModel model, IFormView view) {
        if (model.getProperty("deductibletax") == null) {
            return;
        }
        String entryKey = ErEntityTypeUtils.getBillType(view.getEntityId()).getEntryKey();
        boolean deductible = ErStdConfig.getInvoiceCloudDeductible() && model.getEntryEntity(entryKey) != null
                && model.getEntryEntity(entryKey).stream().anyMatch(row -> row.getBigDecimal("deductibletax").signum() != 0);
        view.setVisible(deductible, "deductibletax");
    }
}
