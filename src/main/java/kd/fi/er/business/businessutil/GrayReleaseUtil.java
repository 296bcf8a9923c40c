/*
 * Gates the opening of a form by a per-form tenant allow-list read from configuration, cancelling
 * the open when the current tenant isn't listed.
 */
package kd.fi.er.business.businessutil;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 灰度发布：配置 gray.&lt;表单&gt;（er_stdconfig）列出已开放该表单的租户（逗号分隔）；未配置的表单对所有租户开放。
 */
public class GrayReleaseUtil {

    /** 打开灰度中的表单时，当前租户不在开放名单中则取消打开。 */
    public static void checkGray(PreOpenFormEventArgs e) {
        String tenants = ErStdConfig.get("gray." + e.getFormShowParameter().getFormId());
        if (tenants == null) {
            return;
        }
        String tenantId = RequestContext.get().getTenantId();
        // Entries are split on commas and trimmed, so a listing of "t1, t2" matches tenant t2
        // exactly.
        if (Arrays.stream(StringUtils.split(tenants, ",")).map(String::trim).noneMatch(t -> t.equals(tenantId))) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("该功能正在灰度发布中，暂未对当前租户开放。", "GrayReleaseUtil_0", "fi-er-business"));
        }
    }
}
