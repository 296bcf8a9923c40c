/*
 * Keeps the receiving account rows consistent as their fields change. A picked payee fills the
 * row's name, account and currency, and a typed account looks up its payee. A change of the
 * original amount or the account currency updates the row's rate and amount. Each case works on
 * the row of the first change in the set.
 */
package kd.fi.er.formplugin.daily.web;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 收款分录基础插件：收款人带出账户信息，账号带出收款人，原币金额与币别变化时重算收款金额与汇率
 */
public abstract class AbstractReceiveEntryPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change is read, so when several rows change at once the row index is that
        // of the first one.
        ChangeData change = e.getChangeSet()[0];
        int rowIndex = change.getRowIndex();
        IDataModel model = this.getModel();
        switch (e.getProperty().getName()) {
            case "payer":
                fillPayee(model, rowIndex, (DynamicObject) change.getNewValue());
                break;
            case "payeraccount":
                refreshPayerAcount(model, rowIndex, change.getNewValue());
                break;
            case "orireceiveamount":
                // Passes the row's current accexchangerate with the row index to AmountChangeUtil,
                // which works the row's amounts from the new original amount.
                AmountChangeUtil.accExchangeRateChange(model.getValue("accexchangerate", rowIndex), rowIndex, model, this.getView());
                break;
            case "accountcurrency":
                // The rate is looked up between the new account currency and the bill currency for
                // the bill company; a missing rate becomes 1 on the row.
                BigDecimal rate = CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(change.getNewValue()),
                        ErCommonUtils.getPk(model.getValue("currency")), ErCommonUtils.getPk(model.getValue("company")), model, null, 3);
                // Clearing the account currency leaves the row's rate as it was.
                if (change.getNewValue() != null) {
                    model.setValue("accexchangerate", rate == null ? BigDecimal.ONE : rate, rowIndex);
                }
                break;
            default:
                break;
        }
    }

    /** The account row takes the payee record's name, account and (when it has one) currency. */
    private static void fillPayee(IDataModel model, int rowIndex, DynamicObject payee) {
        if (payee == null) {
            return;
        }
        model.setValue("payername", payee.getString("outpayer"), rowIndex);
        model.setValue("payeraccount", payee.getString("payeraccount"), rowIndex);
        model.setValue("payeraccountname", payee.getString("payeraccountname"), rowIndex);
        // A payee without a currency keeps the row's current account currency.
        if (payee.getDynamicObject("currency") != null) {
            model.setValue("accountcurrency", payee.getDynamicObject("currency"), rowIndex);
        }
    }

    /** An account typed on a row picks the enabled payee record that holds it, with its account name. */
    public static void refreshPayerAcount(IDataModel model, int rowIndex, Object account) {
        if (account == null || account.toString().isEmpty()) {
            return;
        }
        // Only enabled er_payeer records with exactly this account match; when none matches the
        // row's payer stays as it was.
        DynamicObject payee = QueryServiceHelper.queryOne("er_payeer", "id,payeraccountname", new QFilter[]{
                new QFilter("payeraccount", "=", account), new QFilter("enable", "=", "1")});
        if (payee != null) {
            model.setValue("payer", payee.getLong("id"), rowIndex);
            model.setValue("payeraccountname", payee.getString("payeraccountname"), rowIndex);
        }
    }
}
