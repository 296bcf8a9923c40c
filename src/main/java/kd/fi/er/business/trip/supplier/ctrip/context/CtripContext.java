/*
 * Captures, for one supplier number, the current request's tenant and account ids and the
 * accountuphold of the er_bizinfo record with that number, queried when the context is made.
 * Within this class only returnContextNotCache fills the fields, and nothing changes them
 * afterwards.
 */
package kd.fi.er.business.trip.supplier.ctrip.context;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 携程类服务商的调用上下文：租户、账套与服务商记录的账户维护方式
 */
public class CtripContext {

    private String number;
    private String tenantId;
    private String accountId;
    private String accountUphold;

    /** The context of the supplier record with the given number, read now rather than from the cache. */
    public static CtripContext returnContextNotCache(String number) {
        CtripContext context = new CtripContext();
        DynamicObject server = QueryServiceHelper.queryOne("er_bizinfo", "accountuphold", new QFilter[]{new QFilter("number", "=", number)});
        context.number = number;
        context.tenantId = RequestContext.get().getTenantId();
        context.accountId = RequestContext.get().getAccountId();
        // With no matching record, accountUphold stays null while number, tenant and account are
        // still set.
        context.accountUphold = server == null ? null : server.getString("accountuphold");
        return context;
    }

    public String getNumber() {
        return number;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountUphold() {
        return accountUphold;
    }
}
