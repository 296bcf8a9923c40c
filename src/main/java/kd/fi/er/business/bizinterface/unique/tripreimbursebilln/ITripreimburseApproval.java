/*
 * Copies a bill's header values into a per-trip subpage's model, so the subpage header matches its
 * bill.
 */
package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;

/**
 * 行程子页面（移动端一个行程一页）：子页面的表头与所在单据一致。
 */
public interface ITripreimburseApproval {

    /** 子页面表头取单据表头的值（主键与分录除外），作为初始值写入，不触发值变化。 */
    default void setSubViewVal(IFormView view, DynamicObject parentBill) {
        IDataModel model = view.getModel();
        // beginInit/endInit make the writes initial values without change events; endInit sits in
        // finally, so it runs even if a copy throws.
        model.beginInit();
        try {
            for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
                // Entry properties, the id and fields the parent bill's type lacks are skipped.
                if (!(property instanceof EntryProp) && !"id".equals(property.getName()) && parentBill.getDataEntityType().getProperties().containsKey(property.getName())) {
                    model.setValue(property.getName(), parentBill.get(property.getName()));
                }
            }
        } finally {
            model.endInit();
        }
    }
}
