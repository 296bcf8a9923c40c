package kd.sdk.fi.er.extpoint.dailyreimbursebill;

/**
 * 扩展点（FI_ER_SUPERCLOSEDCALLBACK）：单据弹窗关闭回调的前后处理
 */
public interface ISuperClosedCallBack {

    /** Runs before the default handling of a closed popup; false skips the default handling. */
    boolean beforeClosedCallBack(Class<?> pluginClass, String actionId, Boolean isMobile, Object[] params);

    /** Runs after the closed popup was handled (whether or not the default handling ran). */
    void afterClosedCallBack(Class<?> pluginClass, String actionId, Boolean isMobile, Object[] params);
}
