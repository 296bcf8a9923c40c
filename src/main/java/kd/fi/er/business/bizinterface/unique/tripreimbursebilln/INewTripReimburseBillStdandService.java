/*
 * Keeps a trip row's travel area in step with its destination city, looking the area up within the
 * bill's company.
 */
package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 差旅标准：行程的出差地区。
 */
public interface INewTripReimburseBillStdandService {

    /** 目的地变化：行程的出差地区 tripentryarea 取公司下包含该城市的出差地区（没有时清空）。 */
    default void tripToChange(IFormView view, DynamicObject to, int tripIndex) {
        DynamicObject area = new ErTripStdServiceImp().getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(to),
                ErCommonUtils.getPk(view.getModel().getValue("company")));
        // Only the area's primary key is written into row tripIndex; when the lookup finds
        // nothing, the field is cleared rather than keeping the old area.
        view.getModel().setValue("tripentryarea", area == null ? null : area.getPkValue(), tripIndex);
    }
}
