package kd.fi.er.formplugin.daily.mobile.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;

/**
 * 移动端单据数据初始化
 */
public class CommonModelControlUtil {

    /**
     * A new bill's header from its applier: the consignor chosen on this page (page cache
     * "consignorId") or else the current user; then the header cost center, and the applier's name
     * and picture on the page.
     */
    public static void initPage(IDataModel model, IFormView view) {
        String consignorId = view.getPageCache().get("consignorId");
        Long userId = consignorId != null ? Long.valueOf(consignorId) : RequestContext.get().getCurrUserId();
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(userId);
        CoreBaseBillServiceHelper.extService(view, billMap);
        CoreBaseBillServiceHelper.initObjByMap(model, billMap);
        ErCostCenterUtil.initHeadCostCenter(view, false);
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        Label name = view.getControl("lb_name");
        Image photo = view.getControl("imageap_photo");
        if (applier != null && name != null && photo != null) {
            name.setText(applier.getString("name"));
            photo.setUrl(ErCommonUtils.getUserImageFullPath(userId));
        }
    }
}
