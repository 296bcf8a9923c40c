package kd.fi.er.business.pub;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 利润中心
 */
public class ProfitcenterUtils {

    /**
     * The profit center shows only when the cost company uses profit centers (parameter
     * "enableprofitcenter" "1"): the header field, and with entryLevel also the expense rows' one.
     */
    public static void showProfitcenter(IFormView view, IDataModel model, Boolean entryLevel) {
        boolean enabled = "1".equals(String.valueOf(ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("costcompany")),
                "enableprofitcenter")));
        view.setVisible(enabled, "head_profitcenter");
        if (Boolean.TRUE.equals(entryLevel)) {
            view.setVisible(enabled, "entryprofitcenter");
        }
    }
}
