/*
 * The mobile page of one trip detail, opened by a trip page (TripReimInterTripEntryDiyEditPlugin:
 * er_intertrip_detailentry; TripReqInterTripEntryDiyEditPlugin: er_interreq_detailentry) for
 * detail "index" of its trip "tripIndex". The page's fields are detail fields: it opens holding
 * that detail's values, and its OK button writes them into that detail through the trip page's
 * model (whose propertyChanged carries them into the bill) and closes the page.
 */
package kd.fi.er.formplugin.bill.travel;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 移动端行程明细录入页面
 */
public class InterTripDetailEntryEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel tripModel = this.getView().getParentView().getModel();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        int index = parameter.getCustomParam("index");
        int tripIndex = parameter.getCustomParam("tripIndex");
        for (IDataEntityProperty property : this.getModel().getDataEntityType().getProperties()) {
            if (!"id".equals(property.getName())) {
                this.getModel().setValue(property.getName(), tripModel.getValue(property.getName(), index, tripIndex));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            // 写回行程页面的行程明细，由行程页面同步到单据
            IDataModel tripModel = this.getView().getParentView().getModel();
            FormShowParameter parameter = this.getView().getFormShowParameter();
            int index = parameter.getCustomParam("index");
            int tripIndex = parameter.getCustomParam("tripIndex");
            for (IDataEntityProperty property : this.getModel().getDataEntityType().getProperties()) {
                if (!"id".equals(property.getName())) {
                    tripModel.setValue(property.getName(), this.getModel().getValue(property.getName()), index, tripIndex);
                }
            }
            this.getView().close();
        }
    }
}
