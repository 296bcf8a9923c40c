/*
 * Drives the receiving-account entry ("accountentry") of expense bills: it fills default account
 * rows and account currencies when a bill is created, keeps new rows' currency, cost company and
 * payer type in step with the bill header, and reacts to payer and exchange-rate edits. Most
 * branches hinge on the company's isgetaccountcurrency system parameter. With "0", every account
 * row takes the bill currency; with "1", rows carry their own account currency and exchange rate.
 * Helpers from CoreBaseBillServiceHelper, PayeeServiceHelper and AmountChangeUtil do the detailed
 * work. Hidden limit fields are cleared after rows are added, after copying, and before submit or
 * audit.
 */
package kd.fi.er.formplugin.daily.web;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Submit;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 收款分录账户信息分组Edit插件
 */
public class ReceiveEntryPlugin extends AbstractReceiveEntryPlugin {

    /**
     * Defaults to "0" until afterCreateNewData reads the company's parameter; it belongs to this
     * bill's plugin and stays "0" when no company is set. The other methods read their own local
     * variable of the same name instead.
     */
    private String isgetaccountcurrency = "0";

    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        // The base class registers its listeners first; the payee F7 hook is added on top.
        super.registerListener(e);
        // 收款人Edit添加F7选择前侦听器
        BasedataEdit payerF7 = this.getControl("payer");
        // Runs each time the payee lookup opens, so the filter reflects the current applier,
        // reimbursers and company.
        payerF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            DynamicObject applier = this.getModel().getDataEntity(true).getDynamicObject("applier");
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Restricts the lookup to payees allowed for the bill's applier and any additional
            // reimbursers.
            CoreBaseBillServiceHelper.setPayeeF7Filter(formShowParameter, applier, CoreBaseBillServiceHelper.getMultiReimburserIdCollection(this.getView()));

            // A local flag read fresh for each lookup; it shadows the field and stays "0"
            // when no company is chosen, leaving the list without the currency filter.
            String isgetaccountcurrency = "0";
            if (this.getModel().getValue("company") != null) {
                isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
            }
            if ("1".equals(isgetaccountcurrency)) {
                // With parameter "1", payees whose currency equals 0 are hidden; the filter is
                // added to the list's existing filter set.
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("currency", "!=", 0));
            }

        });
    }

    /**
     * 创建新数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // Imported bills bring their own account rows, so no defaults are filled and the currency
        // parameter is not applied.
        if (((IBillModel) model).isFromImport()) {
            return;
        }

        String formId = (String) model.getValue("formid");
        // Bills other than prepay and payment-application bills get a default account row straight
        // away; those two types start with a blank row that is checked first.
        if (!ErEntityTypeUtils.isPrePayBill(formId) && !ErEntityTypeUtils.isApplyPayBill(formId)) {
            // 初始化收款账户分录.
            this.createDefaultAcountInfo(model);
        } else {
            // 新增收款分录行，支付方类型为er_payeer时删除后重新初始化
            int rowIndex = model.createNewEntryRow("accountentry");
            // The new row's payertype may already carry a default; "er_payeer" means the row is
            // rebuilt by the default account routine instead.
            String payertype = (String) model.getValue("payertype", rowIndex);
            if ("er_payeer".equals(payertype)) {
                // 删除
                model.deleteEntryData("accountentry");
                // 初始化收款账户分录.
                this.createDefaultAcountInfo(model);
            } else {
                if (StringUtils.isEmpty(payertype)) {
                    // An empty payer type is copied from the bill-level billpayertype.
                    model.setValue("payertype", model.getValue("billpayertype"), rowIndex);
                }
                // 初始化支付方式
                if (model.getValue("paymode", rowIndex) == null) {
                    DynamicObject payMode = PayeeServiceHelper.getDefaultPayMode();
                    // Only an unset pay mode gets the default, so a value already on the row is
                    // kept.
                    model.setValue("paymode", ErCommonUtils.getPk(payMode), rowIndex);
                }
                // 未选收款人时,收款账户币别取单据币别.
                if (model.getValue("payer", rowIndex) == null) {
                    DynamicObject currency = (DynamicObject) model.getValue("currency");
                    // A null bill currency sets the account currency to null rather than failing.
                    model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
                }
            }
        }
        if (this.getModel().getValue("company") != null) {
            // Read for this bill's company; with no company, the flag stays "0".
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
        }
        // Parameter "0" forces every account row to the bill currency, "1" only sets iscurrency so
        // rows keep their own currencies, and any other value changes nothing.
        if ("0".equals(isgetaccountcurrency)) {
            // 设置收款账户币别
            this.setAcountCurency(model);
        } else if ("1".equals(isgetaccountcurrency)) {
            model.setValue("iscurrency", true);
        }
    }

    // 数据绑定后,处理收款信息的查看限制
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Applied after binding so the viewing limits reflect the loaded data.
        PayeeServiceHelper.viewStorageLimits(this.getView());
    }

    /**
     * 监听属性值变更
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is used, so a change spanning several rows is
        // handled for its first row alone.
        Object propValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        IDataModel model = this.getModel();
        switch (propName) {
            // 账户汇率
            case "accexchangerate":
                // Goes through the protected accExchangeRateChange, which subclasses may override.
                this.accExchangeRateChange(propValue, rowIndex, model, this.getView());
                break;
            case "payer":// 收款人
                String isgetaccountcurrency = "0";
                if (this.getModel().getValue("company") != null) {
                    isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
                }
                DynamicObject payer = (DynamicObject) propValue;
                // Under parameter "1", choosing a payee whose CURRENCY is empty resets the row to
                // rate 0, no account currency and quote type "0". Clearing the payee, or choosing
                // one that has a currency, changes nothing here.
                if ("1".equals(isgetaccountcurrency) && payer != null && payer.getDynamicObject("CURRENCY") == null) {
                    // Between beginInit and endInit, the rate, currency and quote type are set
                    // without raising their own change events. The two amounts are set after
                    // endInit, so their change handling still runs.
                    model.beginInit();
                    model.setValue("accexchangerate", BigDecimal.ZERO, rowIndex);
                    model.setValue("accountcurrency", null, rowIndex);
                    model.setValue("accountcurrency", null, rowIndex);
                    model.setValue("accquotetype", "0", rowIndex);
                    model.endInit();
                    model.setValue("orireceiveamount", BigDecimal.ZERO, rowIndex);
                    model.setValue("receiveamount", BigDecimal.ZERO, rowIndex);
                    // Values set in init mode are not pushed to the client, so these three fields
                    // are refreshed explicitly for the row.
                    ErCommonUtils.updateView(this.getView(), rowIndex, new String[]{"accexchangerate", "accountcurrency", "accquotetype"});
                }
                break;
            case "company":
                // A new company can change which payee data may be shown, so the viewing limits
                // are reapplied.
                PayeeServiceHelper.viewStorageLimits(this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * 账户汇率改变.
     */
    protected void accExchangeRateChange(Object propValue, int rowIndex, IDataModel model, IFormView view) {
        AmountChangeUtil.accExchangeRateChange(propValue, rowIndex, model, view);
    }

    /**
     * 创建默认的收款账户行记录.
     */
    private void createDefaultAcountInfo(IDataModel model) {
        // The helper returns the row index that the currency default below is written to.
        int rowIndex = CoreBaseBillServiceHelper.initDefaultAccountEntry(model);
        // 收款币别如果为空,默认单据币别
        if (model.getEntryEntity("accountentry").get(0).get("accountcurrency") == null) {
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
        }
    }


    /**
     * 将所有收款分录的账户币别设为单据币别
     */
    private void setAcountCurency(IDataModel model) {
        int entryRowCount = model.getEntryRowCount("accountentry");
        // With no rows there is nothing to set, and the bill-data initialisation below is skipped
        // as well.
        if (entryRowCount > 0) {
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            // 币别为空时按当前用户初始化单据数据
            if (currency == null) {
                // With no bill currency, the header is rebuilt from the current user's defaults so
                // that a currency can be found; it may still be null afterwards.
                Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(RequestContext.get().getUserId()));
                CoreBaseBillServiceHelper.initObjByMap(model, billMap);
                CoreBaseBillServiceHelper.extService(this.getView(), billMap);
                currency = (DynamicObject) model.getValue("currency");
            }
            // Every row is overwritten, including any that held a different currency.
            for (int i = 0; i < entryRowCount; i++) {
                model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), i);
            }
        }

    }

    /**
     * 增行后
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        String billType = model.getDataEntity().getDynamicObjectType().getName();
        // Under parameter "1", row 0, when it is among the added rows, gets the currency and
        // exchange rate worked out by AmountChangeUtil; other added rows are left to the steps
        // below.
        if ("accountentry".equalsIgnoreCase(entryName) && (e.getRowDataEntities().length > 0)) {
            String isgetaccountcurrency = "0";
            if (this.getModel().getValue("company") != null) {
                isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
            }
            if ("1".equals(isgetaccountcurrency)) {
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    if (rowIndex == 0) {
                        Map<String, Object> exchangeMap = AmountChangeUtil
                                .getCurrencyByParamentForInit(this.getView(), model, isgetaccountcurrency);
                        model.setValue("accountcurrency", exchangeMap.get("currencyId"), 0);
                        model.setValue("accexchangerate", exchangeMap.get("exchangeRate"), 0);
                    }
                }
            }

        }
        if ("accountentry".equalsIgnoreCase(entryName)) {

            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                // Any added row still lacking an account currency takes the bill currency, so a
                // row stays empty only when the bill has none.
                DynamicObject accountCurrency = rowDataEntity.getDataEntity().getDynamicObject("accountcurrency");
                // 增行账号币别赋值
                int rowIndex = rowDataEntity.getRowIndex();
                if (accountCurrency == null) {
                    DynamicObject currency = (DynamicObject) model.getValue("currency");
                    model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
                }
            }
        }
        // Runs only on bill types whose model defines acccostcompany; each new row copies the
        // header costcompany.
        if ("accountentry".equalsIgnoreCase(entryName) && model.getProperty("acccostcompany") != null) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                model.setValue("acccostcompany", model.getValue("costcompany"), rowDataEntity.getRowIndex());
            }
        }
        // Prepay bills and contract-type public reimbursement bills skip the default currency
        // setting, the payer-type sync and the limit clearing.
        if ("accountentry".equalsIgnoreCase(entryName) && !ErEntityTypeUtils.isPrePayBill(billType) && !isPublicContractReimburse()) {
            PayeeServiceHelper.defualtCurrencySetting(e, model, this.getView());
            // 申请付款单的支付方类型与单据支付方类型保持一致
            if (ErEntityTypeUtils.isApplyPayBill(billType)) {
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    String payertype = (String) model.getValue("payertype", rowDataEntity.getRowIndex());
                    if (!"er_payeer".equals(payertype)) {
                        model.beginInit();
                        // A bill payer type of "bos_user" maps to "er_payeer" on the row; any
                        // other value, including null, is copied as it stands.
                        if (model.getValue("billpayertype") != null && model.getValue("billpayertype").equals("bos_user")) {
                            model.setValue("payertype", "er_payeer", rowDataEntity.getRowIndex());
                        } else {
                            model.setValue("payertype", model.getValue("billpayertype"), rowDataEntity.getRowIndex());
                        }
                        model.endInit();
                        // The value was set in init mode, so the cell is refreshed by hand.
                        ErCommonUtils.updateView(this.getView(), rowDataEntity.getRowIndex(), new String[]{"payertype"});
                    }
                }
            }
            PayeeServiceHelper.clearLimitInfo(model);
        }
    }

    /**
     * 判断是否为合同类（合同/合同暂估）对公报销单
     */
    private boolean isPublicContractReimburse() {
        boolean flag = false;
        // True only for public reimbursement bills whose detailtype is "biztype_contract" or
        // "biztype_contractestimate", compared ignoring case; a null detailtype gives false.
        if (ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) {
            String detailType = (String) this.getModel().getValue("detailtype");
            if (StringUtils.equalsIgnoreCase(detailType, "biztype_contract") || StringUtils.equalsIgnoreCase(detailType, "biztype_contractestimate")) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * After an account row is removed, AmountChangeUtil.handleDiiff is given the entry with its
     * receive amount, original amount, exchange rate and currency field names.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if ("accountentry".equals(e.getEntryProp().getName())) {
            AmountChangeUtil.handleDiiff(this.getModel(), "accountentry", "receiveamount",
                    "orireceiveamount", "accexchangerate", "currency");
        }
    }

    /**
     * 操作前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 提交/审核清理冗余的隐藏字段
        if (args.getSource() instanceof Submit || args.getSource() instanceof Audit) {
            PayeeServiceHelper.clearLimitInfo(this.getModel());
        }
    }


    /**
     * 复制数据时
     */
    @Override
    public void afterCopyData(EventObject e) {
        // The base copy handling runs first; the hidden limit fields brought over from the source
        // bill are cleared afterwards.
        super.afterCopyData(e);
        // 复制单据,清除明细隐藏字段值
        PayeeServiceHelper.clearLimitInfo(this.getModel());
    }


}
