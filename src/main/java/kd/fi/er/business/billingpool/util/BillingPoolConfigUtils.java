/*
 * Reads the enabled billing pool configs of one company into id/org models.
 */
package kd.fi.er.business.billingpool.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;

/**
 * 计费池配置，读自 er_billingpoolconfig：org（公司）、enable
 */
public class BillingPoolConfigUtils {

    /** The enabled billing pool configs of the company. */
    public static List<BillingPoolConfigModel> queryPoolConfigs(Long orgId) {
        // Both filters must match, org equal to orgId and enable true; each matching row becomes
        // one model, and no match gives an empty list.
        return QueryServiceHelper.query("er_billingpoolconfig", "id,org",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", Boolean.TRUE)}).stream()
                .map(config -> new BillingPoolConfigModel(config.getLong("id"), config.getLong("org"))).collect(Collectors.toList());
    }
}
