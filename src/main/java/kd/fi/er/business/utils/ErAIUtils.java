package kd.fi.er.business.utils;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 智能报账、智能报销（AI）公共方法
 */
public class ErAIUtils {

    /**
     * 下推生成报账单并打开：按 params 中的 ruleId 把源单下推为目标单，其余参数作为转换参数；生成的单据暂存后在新页签打开。
     * 下推失败时提示原因。
     */
    public static void pushReimView(List<Long> pks, String sourceEntity, String targetEntity, IFormView view, Map<String, String> params) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        args.setRuleId(params.get("ruleId"));
        pks.forEach(pk -> args.getSelectedRows().add(new ListSelectedRow(pk)));
        params.forEach((k, v) -> {
            if (!"ruleId".equals(k)) {
                args.getCustomParams().put(k, v);
            }
        });
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        if (!result.isSuccess() || result.getTargetDataObjects().isEmpty()) {
            view.showErrorNotification(result.getMessage());
            return;
        }
        DynamicObject target = result.getTargetDataObjects().get(0);
        Object pk = SaveServiceHelper.save(new DynamicObject[]{target})[0];
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(targetEntity);
        parameter.setPkId(pk);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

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
