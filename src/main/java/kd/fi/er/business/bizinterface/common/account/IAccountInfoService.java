/*
 * Default methods that bill plugins call from form events to keep the payee entry consistent. Each
 * row's account currency defaults to the bill currency. Its rate is recomputed through one private
 * helper when a row is added or its account currency changes. The payer, the multi-currency switch
 * and new bills each get their own method. All state lives in the view's data model, and the bill
 * currency and company are read from the header, so those should be filled before rows are
 * handled.
 */
package kd.fi.er.business.bizinterface.common.account;

import java.math.BigDecimal;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 收款信息（accountentry）：收款人、收款账户、收款币别与汇率。收款币别到单据币别的汇率取公司汇率表（同币别为 1，没有时为 1）。
 */
public interface IAccountInfoService {

    /** 新增的收款行：未填收款币别的取单据币别，汇率为收款币别到单据币别的汇率。 */
    default void setDefaultValue(IFormView view, AfterAddRowEventArgs e) {
        IDataModel model = view.getModel();
        for (RowDataEntity row : e.getRowDataEntities()) {
            int index = row.getRowIndex();
            // Only an empty account currency is defaulted, so a currency already on the new row
            // stays; the rate is recomputed either way.
            if (model.getValue("accountcurrency", index) == null) {
                model.setValue("accountcurrency", model.getValue("currency"), index);
            }
            // The currency is read back from the row, so the rate matches what the row now holds
            // even when the row was not defaulted.
            model.setValue("accexchangerate", accountRate(model, model.getValue("accountcurrency", index)), index);
        }
    }

    /** 新单据还没有收款行时，加一行收款人为申请人默认收款信息的收款行。 */
    default void initAccountEntry(IFormView view) {
        IDataModel model = view.getModel();
        // Runs only while the bill is being created and has no payee row, so an opened saved bill
        // or a new bill that already has rows gets none.
        if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW && model.getEntryRowCount("accountentry") == 0) {
            CoreBaseBillServiceHelper.initDefaultAccountEntry(model);
        }
    }

    /**
     * 收款行的收款人变化：带出收款人名称、账号、户名、开户行与银行图标；收款币别取收款人的币别（公司参数
     * isgetaccountcurrency 为 "1" 且多币别报销时），否则为单据币别。
     */
    default void setAccountInfoByPayer(IFormView view, DynamicObject payer, int rowIndex) {
        // A cleared payer leaves the row's payee fields as they were.
        if (payer == null) {
            return;
        }
        IDataModel model = view.getModel();
        model.setValue("payername", payer.getString("outpayer"), rowIndex);
        model.setValue("payeraccount", payer.getString("payeraccount"), rowIndex);
        model.setValue("payeraccountname", payer.getString("payeraccountname"), rowIndex);
        model.setValue("payerbank", payer.get("payerbank"), rowIndex);
        model.setValue("banklogo", payer.get("banklogo"), rowIndex);
        // All three must hold for the payer's currency to be used: company parameter "1",
        // multi-currency on, and a currency on the payer. For example, with multi-currency off the
        // bill currency is used even when the parameter is "1".
        boolean payeeCurrency = "1".equals(SystemParamterUtil.isgetaccountcurrency(ErCommonUtils.getPk(model.getValue("company"))))
                && Boolean.TRUE.equals(model.getValue("iscurrency")) && payer.get("currency") != null;
        // The rate is not set here; in this interface accexchangerate is only refreshed by
        // setDefaultValue and accontCurrencyChange.
        model.setValue("accountcurrency", payeeCurrency ? payer.get("currency") : model.getValue("currency"), rowIndex);
    }

    /** 多币别报销（iscurrency）关闭时，收款行都以单据币别收款，收款币别不能修改。 */
    default void setAccountCurrencyByIsCurrency(IFormView view) {
        IDataModel model = view.getModel();
        boolean multiCurrency = Boolean.TRUE.equals(model.getValue("iscurrency"));
        // Rows are reset only when multi-currency is off; switching it on keeps each row's current
        // currency.
        if (!multiCurrency) {
            for (int i = 0; i < model.getEntryRowCount("accountentry"); i++) {
                model.setValue("accountcurrency", model.getValue("currency"), i);
            }
        }
        // Enabled or disabled on every call so the field always follows the switch.
        view.setEnable(multiCurrency, "accountcurrency");
    }

    /** 收款币别变化：收款汇率取新币别到单据币别的汇率。 */
    default void accontCurrencyChange(IFormView view, PropertyChangedArgs e) {
        // Only the first change in the set is handled, at that change's own row index.
        ChangeData change = e.getChangeSet()[0];
        // A cleared account currency keeps the row's previous rate.
        if (change.getNewValue() != null) {
            view.getModel().setValue("accexchangerate", accountRate(view.getModel(), change.getNewValue()), change.getRowIndex());
        }
    }

    /**
     * Asks the common helper for the rate from the account currency to the bill currency under the
     * bill's company.
     */
    private static BigDecimal accountRate(IDataModel model, Object accountCurrency) {
        BigDecimal rate = CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(accountCurrency),
                ErCommonUtils.getPk(model.getValue("currency")), ErCommonUtils.getPk(model.getValue("company")), model, null, 3);
        // A missing rate becomes 1, so accexchangerate is never left null by this helper.
        return rate == null ? BigDecimal.ONE : rate;
    }
}
