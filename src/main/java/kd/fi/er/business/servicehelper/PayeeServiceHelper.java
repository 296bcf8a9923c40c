package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
}
