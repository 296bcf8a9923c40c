package kd.fi.er.business.utils;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 智能报销（AI）
 */
public class ErAIUtils {

    /** 费用智能报销的专用订阅：由许可服务判断 */
    public static LicenseCheckResult hasErAILicense() {
        return LicenseServiceHelper.checkByAppAndGroup("er", "ai");
    }

    /** A view of the bill form for editing, with its plugins and no bill yet: getModel loads one into it. */
    public static IFormView getView(String entityId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entityId);
        parameter.setStatus(OperationStatus.EDIT);
        return FormView.createView(parameter);
    }

    /**
     * A view of the bill form for a new bill, with its plugins and the custom params, not loaded
     * yet: the caller fires registerListener and loads the new data (IFormController.loadData).
     */
    public static IFormView getAddView(String entityId, Map<String, Object> customParams) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entityId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        return FormView.createView(parameter);
    }

    /** Loads the bill into a view of getView: its plugins get registerListener, then the load and bind events. */
    public static IDataModel getModel(IFormView view, Long billId) {
        ((BillShowParameter) view.getFormShowParameter()).setPkId(billId);
        view.getService(FormViewPluginProxy.class).fireRegisterListener(new EventObject(view));
        view.getService(IFormController.class).loadData();
        return view.getModel();
    }
}
