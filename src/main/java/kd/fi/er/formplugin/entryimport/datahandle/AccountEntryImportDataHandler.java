/*
 * Imports rows into the bill's account (receipt) entry: setEntryData checks the bill currency and
 * company, fills each imported row's currency and exchange rate, and lets the base handler load
 * the rows with change events held back. It then derives the on-account flag for public
 * reimbursement bills and sets each row's amount and rate again so their change handlers run.
 * setColumnData is called per cell: it writes payer type, account and amount as they are, turns a
 * payer name into the right base data by payer type, and hands any other column to the base
 * handler.
 */
package kd.fi.er.formplugin.entryimport.datahandle;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.OrgRootOrgUtil;
import kd.fi.er.common.PayerTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Entry import handler for the "accountentry" entry, adding currency defaults and payer resolution
 * to the generic row loading of its parent.
 */
public class AccountEntryImportDataHandler extends AbstractEntryModelDataHandler {


    public AccountEntryImportDataHandler() {
        super("accountentry");
    }


    /**
     * Needs both currency and company on the bill; if either is missing it shows a tip and returns
     * before any row is loaded, leaving the entry untouched.
     */
    @Override
    public void setEntryData(IDataModel model, IFormView view, IPageCache pageCache, Map<String, Object> returnData) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency == null) {
            view.showTipNotification(ResManager.loadKDString("未获取到本位币。",
                    "AccountEntryImportDataHandler_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        // Stored in returnData because handleReturnCurrencyAndExchangeRate reads "currencyId" and
        // "companyId" back from the map instead of from the model.
        returnData.put("currencyId", currency.getPkValue());

        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            view.showTipNotification(ResManager.loadKDString("未设置公司",
                    "AccountEntryImportDataHandler_1", "fi-er-formplugin", new Object[0]));
            return;
        }
        returnData.put("companyId", company.getPkValue());

        // 处理报销币种和汇率
        handleReturnCurrencyAndExchangeRate(returnData, model);

        // Rows are loaded inside beginInit/endInit, so the field change handlers do not run while
        // they are written.
        model.beginInit();
        super.setEntryData(model, view, pageCache, returnData);
        model.endInit();


        // A zero amount total counts as not on account whatever the rows say; otherwise one row
        // with ispaynow unset is enough. Rows of 100 and 0 where the second is not paid now give
        // true.
        if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            DynamicObjectCollection accountEntry = model.getEntryEntity("accountentry");
            double receiveAmountSum =
                    accountEntry.stream().mapToDouble(account -> account.getBigDecimal("orireceiveamount").doubleValue()).sum();
            boolean isOnAccount;
            if (receiveAmountSum == 0.0) {
                isOnAccount = false;
            } else {
                isOnAccount = accountEntry.stream().anyMatch(r -> !r.getBoolean("ispaynow"));
            }
            model.setValue("isonaccount", isOnAccount);
        }

        view.updateView(getEntryId());

        // Each row's amount and rate are first set to 0 and 1 during init, so nothing fires, and
        // then back to the imported values outside init. The real values now count as changes, so
        // their handlers run. A row of 500 at 6.5 goes 500→0, 6.5→1 silently, then 0→500 and 1→6.5
        // with events.
        int accEntryRow = model.getEntryRowCount("accountentry");
        for (int rowIndex = 0; rowIndex < accEntryRow; rowIndex++) {
            // 重新赋值以触发金额转换
            BigDecimal oriReceiveAmount = (BigDecimal) model.getValue("orireceiveamount", rowIndex);
            BigDecimal accExchangeRate = (BigDecimal) model.getValue("accexchangerate", rowIndex);
            model.beginInit();
            model.setValue("orireceiveamount", BigDecimal.ZERO, rowIndex);
            model.setValue("accexchangerate", BigDecimal.ONE, rowIndex);
            model.endInit();
            model.setValue("orireceiveamount", oriReceiveAmount, rowIndex);
            model.setValue("accexchangerate", accExchangeRate, rowIndex);
        }
    }

    /**
     * 处理报销币种和汇率
     * @param returnData
     * 报销币种：导入的值>本位币
     * 汇率：导入的值>币种之间的汇率>1
     */
    private void handleReturnCurrencyAndExchangeRate(Map<String, Object> returnData, IDataModel model) {
        // rowDatas must be present, because the loop below does not check it for null; each row
        // map is changed in place before the base handler reads it.
        List<Map<String, String>> rowDatas = (List<Map<String, String>>) returnData.get("rowDatas");
        Long currencyId = (Long) returnData.get("currencyId");
        currencyId = currencyId == null ? 0L : currencyId;
        Long companyId = (Long) returnData.get("companyId");
        // With no company, the default root organisation is used as the org context for the rate
        // lookup.
        companyId = companyId == null ? OrgRootOrgUtil.getDefaultRootOrgId(1L) : companyId;
        for (Map<String, String> rowData : rowDatas) {
            String accCurrencyNum = rowData.get("accountcurrency.number");
            Long accCurrencyId = 0L;
            // A blank currency number means the row takes the bill currency, written as an id with
            // the number key removed, so the base handler only sees the id.
            if (StringUtils.isEmpty(accCurrencyNum)) {
                rowData.put("accountcurrency.id", currencyId.toString());
                rowData.remove("accountcurrency.number");
                accCurrencyId = currencyId;
            } else {
                // Otherwise the currency id is looked up by number in bd_currency; the id feeds
                // only the rate lookup, and the row keeps its number column.
                DynamicObject accCurrencyDym = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id",
                        new QFilter("number", "=", accCurrencyNum).toArray());
                accCurrencyId = ErCommonUtils.getPk(accCurrencyDym);
            }

            String accExchangeRate = rowData.get("accexchangerate");
            // An exchange rate given in the import is kept as it is; only a blank one is filled
            // from the system parameters, and 1 is used when that lookup returns null.
            if (StringUtils.isEmpty(accExchangeRate)) {
                if (accCurrencyId != null && accCurrencyId.equals(currencyId)) {
                    // 相同币种汇率为1
                }
                BigDecimal exchangeRate = CommonServiceHelper.getExchangeRateFromSysParams(accCurrencyId, currencyId, companyId, model, null,3);
                exchangeRate = exchangeRate == null ? BigDecimal.ONE : exchangeRate;
                rowData.put("accexchangerate", exchangeRate.toString());
            }
        }
    }

    @Override
    public void setColumnData(Map<String, String> row, int rowIndex, String key, IDataModel model, IFormView view, StringBuilder errorInfo) {
        // Empty cells and any ".name" column are ignored, so an imported display name never
        // overwrites resolved base data.
        String value = row.get(key);

        // 导入时如果内容为空，则忽略该字段
        if (StringUtils.isEmpty(value) || key.contains(".name")) {
            return;
        }

        // 去除字符串前后空格
        value = value.trim();

        // These three columns are written as text straight to the row with no lookup; payertype
        // must come before payername is read, because the payer branch reads it from the row map.
        if (StringUtils.equals("payertype",key) || StringUtils.equals("payeraccount",key)||StringUtils.equals("orireceiveamount",key)) {
            view.getModel().setValue(key, value, rowIndex);
            return;
        }

        // Payer name is matched by number against a source chosen by payer type: organisations,
        // users, the customer or supplier entity named by the type itself, or other contact units.
        // Customers and suppliers are filtered by the bill company, and other contact units by the
        // cost company.
        if (StringUtils.equalsIgnoreCase("payername", key)) {
            String payerType = StringUtils.trim(row.get("payertype"));
            PayerTypeEnum payerEnum = PayerTypeEnum.getValue(payerType);

            String payername = value;

            DynamicObject[] payerMatches = null;
            DynamicObject accountInfo = null;

            if (PayerTypeEnum.CASORG == payerEnum) {
                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bos_org",
                        new QFilter[]{new QFilter("number", "=", payername)});
                if (map != null && map.size() != 0) {
                    payerMatches = map.values().toArray(new DynamicObject[0]);
                }
            } else if (PayerTypeEnum.PAYER==payerEnum){
                DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{new QFilter("number", "=", payername)});
                // For an unknown user a message is shown and payerMatches stays null, so the check
                // below then throws "payee not found".
                if (user==null){
                    view.showMessage(ResManager.loadKDString("收款人不存在", "LoanBillImportDataOp_40", "fi-er-opplugin", new Object[0]));
                }else {
                    payerMatches=new DynamicObject[]{user};
                }
            } else if (PayerTypeEnum.CUSTOMER == payerEnum || PayerTypeEnum.SUPPLIER == payerEnum) {
                DynamicObject company = (DynamicObject) model.getValue("company");
                Long companyId = company.getLong("id");
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(payerType, companyId);
                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(payerType,
                        new QFilter[]{new QFilter("number", "=", payername).and(baseDataFilter)});
                if (map != null && map.size() != 0) {
                    payerMatches = map.values().toArray(new DynamicObject[0]);
                }
            }else if (PayerTypeEnum.OTHERCONTACTUNIT == payerEnum) {
                DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(payerType, costCompany.getLong("id"));
                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(payerType,
                        new QFilter[]{new QFilter("number", "=", payername).and(baseDataFilter)});
                if (map != null && map.size() != 0) {
                    payerMatches = map.values().toArray(new DynamicObject[0]);
                }
            }

            // For the resolved types the first match is used; no match or a disabled record stops
            // the import of this cell with a KDBizException.
            if (PayerTypeEnum.CASORG == payerEnum || PayerTypeEnum.PAYER==payerEnum || PayerTypeEnum.SUPPLIER == payerEnum
                    || PayerTypeEnum.CUSTOMER == payerEnum ||PayerTypeEnum.OTHERCONTACTUNIT == payerEnum) {
                if (payerMatches != null && payerMatches.length != 0) {
                    accountInfo = payerMatches[0];
                } else {
                    throw new KDBizException(ResManager.loadKDString("收款人不存在", "LoanBillImportDataOp_40", "fi-er-opplugin", new Object[0]));
                }
                if (checkBaseDataDisenable(accountInfo)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("收款人%s已禁用。", "LoanBillImportDataOp_42", "fi-er-opplugin", new Object[0]),
                            payername));
                }
                // The reference field is set only when the view has that control; payername always
                // gets the record's name with it.
                if (PayerTypeEnum.CASORG == payerEnum && view.getControl("casorg") != null) {
                    model.setValue("casorg", accountInfo.getPkValue(), rowIndex);
                    model.setValue("payername", accountInfo.getString("name"), rowIndex);
                } else if (PayerTypeEnum.SUPPLIER == payerEnum && view.getControl("supplier") != null) {
                    model.setValue("supplier", accountInfo.getPkValue(), rowIndex);
                    model.setValue("payername", accountInfo.getString("name"), rowIndex);
                } else if (PayerTypeEnum.CUSTOMER == payerEnum && view.getControl("customer") != null) {
                    model.setValue("customer", accountInfo.getPkValue(), rowIndex);
                    model.setValue("payername", accountInfo.getString("name"), rowIndex);
                }else if (PayerTypeEnum.OTHERCONTACTUNIT == payerEnum && view.getControl("othercontactunit") != null){
                    model.setValue("othercontactunit", accountInfo.getPkValue(), rowIndex);
                    model.setValue("payername", accountInfo.getString("name"), rowIndex);
                }else if (PayerTypeEnum.PAYER==payerEnum){
                    Long userPk = ((Long) accountInfo.getPkValue());
                    QFilter qFilter = new QFilter("payer", "=", userPk);
                    Optional.ofNullable(row.get("payeraccount")).ifPresent(e->{
                        qFilter.and(new QFilter("payeraccount", "=", e));
                    });
                    Optional.ofNullable(row.get("payeraccountname")).ifPresent(e->{
                        qFilter.and(new QFilter("payeraccountname", "=", e));
                    });
                    Map<Object, DynamicObject> payers =
                            BusinessDataServiceHelper.loadFromCache("er_payeer", new QFilter[]{qFilter});
                    if (payers == null || payers.size() == 0) {
                        throw new KDBizException(
                                ResManager.loadKDString("收款信息不存在。", "LoanBillImportDataOp_41", "fi-er-opplugin", new Object[0]));
                    }
                    DynamicObject payer = (DynamicObject) payers.values().toArray()[0];
                    model.setValue("payer",ErCommonUtils.getPk(payer.getPkValue()),rowIndex);
                    model.setValue("payername",accountInfo.getString("name"),rowIndex);
                }else if (PayerTypeEnum.OTHER == payerEnum) {
                    model.setValue("payername", accountInfo.getString("name"), rowIndex);
                }
                return;
            }
        }

        // Every other column goes to the base handler, and so does payername when its payer type
        // matches none of the types above.
        super.setColumnData(row, rowIndex, key, model, view, errorInfo);
    }

    // 基础资料被禁用，返回true.
    private boolean checkBaseDataDisenable(DynamicObject dynamicObject) {
        // A null record counts as enabled; any "enable" value other than "1", including none at
        // all, counts as disabled.
        if (dynamicObject == null) {
            return false;
        }
        if (!"1".equals(dynamicObject.getString("enable"))) {
            // 1为启用状态,0为禁用状态 通用方式判断基础资料是否禁用
            return true;
        }
        return false;
    }
}
