package kd.fi.er.formplugin.web;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 自动带出事由摘要
 */
public class ErTripReimAutoWriteDescription {

    /** The description becomes the names of the expense items on the rows, each once, joined by "、"; without items it stays. */
    public static void setDiscription(IFormView view) {
        IDataModel model = view.getModel();
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject row : model.getEntryEntity("expenseentryentity")) {
            DynamicObject item = row.getDynamicObject("expenseitem");
            if (item != null && item.getString("name") != null) {
                names.add(item.getString("name"));
            }
        }
        if (!names.isEmpty()) {
            model.setValue("description", String.join("、", names));
        }
    }
}
