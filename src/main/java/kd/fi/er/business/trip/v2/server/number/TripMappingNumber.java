/*
 * Lists the mapping codes, each naming the field mapping of one supplier interface call. getCode
 * returns the code text, which is mixed case and differs from name(), so the value to pass is
 * getCode().
 */
package kd.fi.er.business.trip.v2.server.number;

/**
 * 商旅集成映射编码：每个编码是一次服务商接口调用的字段映射。
 */
public enum TripMappingNumber {
    DTG_SYNC_USER_BY_ORG("DTG_SyncUser_ByOrg"),
    ALI_SYNC_USER_BY_ORG("ALI_SyncUser_ByOrg"),
    Q_SYNC_USER_BY_ORG("Q_SyncUser_ByOrg"),
    M_SYNC_USER_BY_ORG("M_SyncUser_ByOrg"),
    MT_SYNC_USER_BY_ORG("MT_SyncUser_ByOrg"),
    FJ_SYNC_USER_BY_ORG("FJ_SyncUser_ByOrg"),
    ALIQYM_SYNCUSER_BYORG("ALIQYM_SyncUser_ByOrg"),
    TripBiz_SYNC_USER_BY_ORG("TripBiz_SyncUser_ByOrg"),
    CX_SYNC_USER_BY_ORG("CX_SyncUser_ByOrg"),
    D_SYNC_ACCOUNTORG_NEW("D_SyncAccountOrg_New"),
    ALIQYM_SYNCCONFIG("ALIQYM_SyncConfig");

    private final String code;

    TripMappingNumber(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
