package kd.fi.er.business.servicehelper;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 变更申请人
 */
public class ChangeApplierServiceHelper {

    /**
     * Applies the data returned by the change-applier form (applier, tel, applierposition, org) to
     * the bill; the new org also becomes the cost department. While it runs, the page cache holds
     * "er_changeapplier", which the cost department handling reads.
     */
    public static void doChangeApplier(IFormView view, Map<String, Object> returnData, Class<?> source) {
        IDataModel model = view.getModel();
        IPageCache pageCache = view.getPageCache();
        pageCache.put("er_changeapplier", "true");
        try {
            model.setValue("applier", returnData.get("applier"));
            for (String key : new String[]{"tel", "applierposition"}) {
                if (returnData.containsKey(key)) {
                    model.setValue(key, returnData.get(key));
                }
            }
            if (returnData.get("org") != null) {
                model.setValue("org", returnData.get("org"));
                model.setValue("costdept", returnData.get("org"));
            }
        } finally {
            pageCache.remove("er_changeapplier");
        }
    }
}
