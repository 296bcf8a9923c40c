/*
 * Immutable pairing of a billing pool config id with its company org id; it exposes no getters.
 */
package kd.fi.er.business.billingpool.model;

/**
 * 公司的计费池配置
 */
public class BillingPoolConfigModel {

    private final Long id;
    private final Long orgId;

    public BillingPoolConfigModel(Long id, Long orgId) {
        this.id = id;
        this.orgId = orgId;
    }
}
