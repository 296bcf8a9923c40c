package kd.fi.er.business.bizinterface.common.reimburse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 多报销人
 */
public interface IMultireimburserService {

    /**
     * The reimburser picked in the reimburser list closed under callBackKey goes into the
     * reimburser (or pubreimburser) field; when the pick names one of the user's posts (its entry
     * pk), the cost department becomes that post's department.
     */
    default void multireimClosedCallBackLogic(IFormView view, ClosedCallBackEvent e, String callBackKey) {
        if (!callBackKey.equals(e.getActionId()) || !(e.getReturnData() instanceof ListSelectedRowCollection)
                || ((ListSelectedRowCollection) e.getReturnData()).isEmpty()) {
            return;
        }
        IDataModel model = view.getModel();
        ListSelectedRow picked = ((ListSelectedRowCollection) e.getReturnData()).get(0);
        model.setValue(model.getProperty("reimburser") != null ? "reimburser" : "pubreimburser", picked.getPrimaryKeyValue());
        if (picked.getEntryPrimaryKeyValue() == null || model.getProperty("entrycostdept") == null) {
            return;
        }
        DynamicObject user = BusinessDataServiceHelper.loadSingle(picked.getPrimaryKeyValue(), "bos_user");
        for (DynamicObject post : user.getDynamicObjectCollection("entryentity")) {
            if (ErCommonUtils.getPk(picked.getEntryPrimaryKeyValue()).equals(ErCommonUtils.getPk(post.getPkValue()))) {
                model.setValue("entrycostdept", post.get("dpt"));
            }
        }
    }
}
