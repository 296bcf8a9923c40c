/* Platform stand-in: the current request's user, org, tenant, account and client context path. */
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * One static context serves every thread here; create replaces it, and getUserName loads the
 * bos_user record when no name was set.
 */
public class RequestContext {
    private static RequestContext current = new RequestContext();

    private String userId = "0";
    private String userName;
    private long orgId;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String clientFullContextPath = "http://localhost:8080/ierp/";

    public static RequestContext get() {
        return current;
    }

    /** Starts a fresh context (the host does this when a session begins). */
    public static RequestContext create() {
        current = new RequestContext();
        return current;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The name set, else the current user's bos_user name. */
    public String getUserName() {
        DynamicObject user = userName == null ? Store.load("bos_user", userId) : null;
        return user != null ? user.getString("name") : userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
