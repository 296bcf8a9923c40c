/* Platform stand-in: the form metadata cache: a form's configuration and items, read from metadata/<form>.json. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.host.FormMeta;
import kd.bos.metadata.form.ControlAp;

public class FormMetadataCache {
    /** The form's caption is its "caption", or the form id when none is given; its app is its "app". */
    public static FormConfig getFormConfig(String formId) {
        Object caption = FormMeta.get(formId).getAttribute("caption");
        Object app = FormMeta.get(formId).getAttribute("app");
        return new FormConfig(new LocaleString(caption != null ? caption.toString() : formId), app == null ? null : app.toString());
    }

    /** The form's items: one per field of its entity and its entries, and one per declared control. */
    public static List<ControlAp<?>> getItems(String formId) {
        FormMeta meta = FormMeta.get(formId);
        List<ControlAp<?>> items = new ArrayList<>();
        for (EntityType type : meta.getEntityType().getAllEntities().values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                items.add(new ControlAp<>(p.getName()));
            }
        }
        Object controls = meta.getAttribute("controls");
        if (controls instanceof java.util.Map) {
            ((java.util.Map<?, ?>) controls).keySet().forEach(k -> items.add(new ControlAp<>(k.toString())));
        }
        return items;
    }
}
