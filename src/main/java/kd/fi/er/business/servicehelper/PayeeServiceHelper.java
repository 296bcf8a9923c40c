package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 收款信息服务
 */
public class PayeeServiceHelper {

    /**
     * The payer's default payee records other than the one with excludePk; with onlyEnabled,
     * only the enabled ones.
     */
    public static List<DynamicObject> getOtherDefaultAccountByPayerID(Long payerId, Object excludePk, boolean onlyEnabled) {
        QFilter filter = new QFilter("payer", "=", payerId).and("isdefault", "=", Boolean.TRUE);
        if (excludePk != null) {
            filter.and("id", "!=", excludePk);
        }
        if (onlyEnabled) {
            filter.and("enable", "=", "1");
        }
        return new ArrayList<>(QueryServiceHelper.query("er_payeer", "id,payer,payeraccount", new QFilter[]{filter}));
    }

    /** The user's enabled default payee record, else any enabled one of the user, else null. */
    public static DynamicObject getDefaultAccount(Long userId) {
        QFilter filter = new QFilter("payer", "=", userId).and("enable", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query("er_payeer", "id,isdefault", new QFilter[]{filter}, "isdefault desc");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The default settlement type (bd_settlementtype with isdefault), or null. */
    public static DynamicObject getDefaultPayMode() {
        return QueryServiceHelper.queryOne("bd_settlementtype", "id",
                new QFilter[]{new QFilter("isdefault", "=", Boolean.TRUE)});
    }

    /**
     * Viewing limit of account rows (parameter payeeviewlimit "1"): a viewer who is neither the
     * applier nor the paid employee sees the account masked; the masked text goes to the hidden
     * row field limitinfo.
     */
    public static void viewStorageLimits(IFormView view) {
        IDataModel model = view.getModel();
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        if (model.getProperty("limitinfo") == null || companyId == null
                || !"1".equals(String.valueOf(ErCommonUtils.getEMParameter(companyId, "payeeviewlimit")))) {
            return;
        }
        Long viewer = Long.valueOf(RequestContext.get().getUserId());
        DynamicObjectCollection rows = model.getEntryEntity("accountentry");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject payee = rows.get(i).getDynamicObject("payer");
            String account = rows.get(i).getString("payeraccount");
            boolean own = viewer.equals(ErCommonUtils.getPk(model.getValue("applier")))
                    || (payee != null && viewer.equals(ErCommonUtils.getPk(payee.get("payer"))));
            if (!own && account != null && account.length() > 8) {
                model.setValue("limitinfo", account.substring(0, 4) + "****" + account.substring(account.length() - 4), i);
            }
        }
    }

    /** Clears the hidden limit field of every account row. */
    public static void clearLimitInfo(IDataModel model) {
        if (model.getProperty("limitinfo") == null) {
            return;
        }
        for (int i = 0; i < model.getEntryRowCount("accountentry"); i++) {
            model.setValue("limitinfo", null, i);
        }
    }

    /** Added account rows without a rate get the rate from their account currency to the bill currency (1 when none is found). */
    public static void defualtCurrencySetting(AfterAddRowEventArgs e, IDataModel model, IFormView view) {
        Long billCurrencyId = ErCommonUtils.getPk(model.getValue("currency"));
        for (RowDataEntity row : e.getRowDataEntities()) {
            if (model.getProperty("accexchangerate") == null
                    || ((BigDecimal) model.getValue("accexchangerate", row.getRowIndex())).signum() != 0) {
                continue;
            }
            Long accCurrencyId = ErCommonUtils.getPk(model.getValue("accountcurrency", row.getRowIndex()));
            BigDecimal rate = CommonServiceHelper.getExchangeRateFromSysParams(accCurrencyId, billCurrencyId,
                    ErCommonUtils.getPk(model.getValue("company")), model, null, 3);
            model.setValue("accexchangerate", rate == null ? BigDecimal.ONE : rate, row.getRowIndex());
        }
    }
}
