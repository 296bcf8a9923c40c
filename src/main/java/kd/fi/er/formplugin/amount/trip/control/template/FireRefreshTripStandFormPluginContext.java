/*
 * Recomputes the trip standard of detail rows for one trip and detail, or all of them, by walking
 * each trip of tripentry and then that trip's details through TripStandardUtils. The trip entry is
 * repainted once at the end.
 */
package kd.fi.er.formplugin.amount.trip.control.template;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.tripstd.TripStandardUtils;

/**
 * 刷新单据的差旅标准：按单据现在的表头、行程和明细重算明细的标准值（TripStandardUtils.refreshRow），
 * 值的改变照常触发表单插件的字段联动。
 */
public class FireRefreshTripStandFormPluginContext {

    private final IFormView view;

    public FireRefreshTripStandFormPluginContext(IFormView view) {
        this.view = view;
    }

    /** 表头字段（如公司）改变：重算所有行程的所有明细 */
    public void headerFieldChange() {
        refresh(-1, -1);
    }

    /** 重算行程 tripIndex（-1 为全部行程）的明细 detailIndex（-1 为全部明细） */
    public void refresh(int detailIndex, int tripIndex) {
        IDataModel model = view.getModel();
        int tripCount = model.getEntryRowCount("tripentry");
        // A negative index means every row. Otherwise the range holds just that index, capped by
        // the count, so tripIndex 3 with 2 trips runs no loop at all.
        for (int trip = tripIndex < 0 ? 0 : tripIndex; trip < (tripIndex < 0 ? tripCount : Math.min(tripIndex + 1, tripCount)); trip++) {
            int detailCount = TripStandardUtils.getDetailCount(model, trip);
            for (int detail = detailIndex < 0 ? 0 : detailIndex; detail < (detailIndex < 0 ? detailCount : Math.min(detailIndex + 1, detailCount)); detail++) {
                TripStandardUtils.refreshRow(model, detail, trip);
            }
        }
        view.updateView("tripentry");
    }
}
