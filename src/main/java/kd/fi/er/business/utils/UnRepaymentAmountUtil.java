package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 未还款金额
 */
public class UnRepaymentAmountUtil {

    /**
     * Writes the applier's unpaid loan amount (balanceamount of audited er_dailyloanbill, status E)
     * into unrepaymentamount, and the unpaid prepayments of the bill's payer (er_prepaybill) into
     * billpayeramount, for the fields the bill has.
     */
    public static void setUnrepaymentAmountAndBillPayerAmount(IFormView view, FormOperate operate) {
        IDataModel model = view.getModel();
        if (model.getProperty("unrepaymentamount") != null) {
            model.setValue("unrepaymentamount", unpaid("er_dailyloanbill", "applier", model.getValue("applier")));
        }
        if (model.getProperty("billpayeramount") != null && model.getProperty("billpayerid") != null) {
            model.setValue("billpayeramount", unpaid("er_prepaybill", "billpayerid", model.getValue("billpayerid")));
        }
    }

    private static BigDecimal unpaid(String entity, String field, Object owner) {
        Long ownerId = ErCommonUtils.getPk(owner);
        if (ownerId == null) {
            return BigDecimal.ZERO;
        }
        return AmountUtils.getEntryAmount(QueryServiceHelper.query(entity, "balanceamount", new QFilter[]{
                new QFilter(field, "=", ownerId), new QFilter("billstatus", "=", "E"), new QFilter("balanceamount", ">", BigDecimal.ZERO)}),
                "balanceamount");
    }
}
