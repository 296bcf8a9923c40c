package kd.fi.er.business.bizinterface.common.writeoffmoney;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 冲借款（clearloanentry）：借款校验类型与本次核销金额。
 */
public interface IClearLoanService {

    /** 单据的借款校验类型（loanchecktype）：未填时取公司参数，参数也未设置时为 "1"。 */
    default String getLoanCheckType(IDataModel model) {
        Object type = model.getValue("loanchecktype");
        if (type == null || type.toString().isEmpty()) {
            type = ErCommonUtils.getLoanCheckType(ErCommonUtils.getPk(model.getValue("company")));
        }
        return type == null || type.toString().isEmpty() ? "1" : type.toString();
    }

    /** 单据未填借款校验类型时按公司参数填上。 */
    default void setLoanCheckType(IFormView view) {
        IDataModel model = view.getModel();
        Object type = model.getValue("loanchecktype");
        if (type == null || type.toString().isEmpty()) {
            model.setValue("loanchecktype", getLoanCheckType(model));
        }
    }

    /**
     * 本次核销金额变化：原币金额按借款汇率折算本位币金额（loanclearamount）；表头借款核销合计 checkloanamount 为各行核销金额之和，
     * 再刷新付款金额。
     */
    default void loanClearAamountChange(IFormView view, String fieldName, BigDecimal oldValue, BigDecimal newValue, int rowIndex) {
        IDataModel model = view.getModel();
        if ("loanclearoriamount".equals(fieldName)) {
            BigDecimal rate = (BigDecimal) model.getValue("loanexchangerate", rowIndex);
            BigDecimal ori = newValue == null ? BigDecimal.ZERO : newValue;
            model.setValue("loanclearamount", ori.multiply(rate == null || rate.signum() == 0 ? BigDecimal.ONE : rate)
                    .setScale(AmountUtils.getCurrencyPrecision(model, "currency"), RoundingMode.HALF_UP), rowIndex);
            return;
        }
        model.setValue("checkloanamount", AmountUtils.getEntryAmount(model, "clearloanentry", "loanclearamount"));
        AmountChangeUtil.refreshPayAmount(view, model, getLoanCheckType(model));
    }
}
