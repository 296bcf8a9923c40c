package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 费用公共服务
 */
public class CommonServiceHelper {

    /** 完整的费用核算应用（其他入口为员工自助等轻应用） */
    private static final String FULL_APP_ID = "er";

    public static boolean isFullApp(String appId) {
        return FULL_APP_ID.equalsIgnoreCase(appId);
    }

    public static Long getCurrentUserID() {
        return Long.valueOf(RequestContext.get().getUserId());
    }

    /** The company of the user's main org, or null when the user has no org or it has no company. */
    public static Long getCompanyIdByUserId(Long userId) {
        long mainOrgId = UserServiceHelper.getUserMainOrgId(userId);
        if (mainOrgId == 0L) {
            return null;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(mainOrgId);
        return company == null ? null : (Long) company.get("id");
    }

    /**
     * 单据的费用承担方式："1" 单据级，"2" 明细级，"3" 混合。取单据上记录的值，未记录时按申请人公司的参数
     */
    public static String getBillCostOrgShowType(IFormView view) {
        IDataModel model = view.getModel();
        Object showType = model.getProperty("expensesassumeshowtypes") == null ? null : model.getValue("expensesassumeshowtypes");
        if (showType != null && !showType.toString().isEmpty()) {
            return showType.toString();
        }
        return String.valueOf(ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(model.getValue("company"))));
    }

    /**
     * The rate that converts an amount in the source currency into the target currency, from the
     * rate table (bd_exrate rows: cur, orgcur, excval; the reverse pair gives the inverse rate):
     * 1 for the same currency, null when the table has no rate for the pair.
     */
    public static BigDecimal getExchangeRateFromSysParams(Long sourceCurrencyId, Long targetCurrencyId, Long orgId,
            IDataModel model, Object date, int scene) {
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        DynamicObject rate = QueryServiceHelper.queryOne("bd_exrate", "excval", new QFilter[]{
                new QFilter("cur", "=", sourceCurrencyId), new QFilter("orgcur", "=", targetCurrencyId)});
        if (rate != null) {
            return rate.getBigDecimal("excval");
        }
        DynamicObject reverse = QueryServiceHelper.queryOne("bd_exrate", "excval", new QFilter[]{
                new QFilter("cur", "=", targetCurrencyId), new QFilter("orgcur", "=", sourceCurrencyId)});
        if (reverse != null && reverse.getBigDecimal("excval").signum() != 0) {
            return BigDecimal.ONE.divide(reverse.getBigDecimal("excval"), 10, RoundingMode.HALF_UP);
        }
        return null;
    }

    /** The unsubmit button shows only on a submitted bill (status B) whose applier is the current user. */
    public static void setUnsubmitToVisible(IDataModel model, IFormView view, String key) {
        boolean submitted = "B".equals(model.getValue("billstatus"));
        view.setVisible(submitted && Long.valueOf(RequestContext.get().getCurrUserId()).equals(ErCommonUtils.getPk(model.getValue("applier"))), key);
    }

    /** Whether the form was opened from a business scene (custom param "scene"), where the applier is fixed. */
    public static boolean isSCENE(IFormView view) {
        Object scene = view.getFormShowParameter().getCustomParam("scene");
        return scene != null && !scene.toString().isEmpty();
    }
}
