/*
 * Fetches DIDI's company id through the getCompanyId mapping and writes it to reservedfield1 of
 * the supplier model. setParams must run first with a "model" entry holding an IDataModel, because
 * execute reads that entry once data comes back.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 滴滴：获取企业 ID，写入服务商记录的自定义字段1（reservedfield1）
 */
public class DiDiTripGetCompanyIdInvoke {

    private Map<String, Object> params;

    /** params "model": the supplier record's model. */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void execute() {
        Object result = TripCommonUtil.invoke(Supplier.DIDI.getValue(), null, null, "getCompanyId", new HashMap<>(2));
        JSONObject data = (JSONObject) TripCommonUtil.getFieldMapResult(result).get("data");
        // An answer without data leaves the field unchanged.
        if (data != null) {
            ((IDataModel) params.get("model")).setValue("reservedfield1", data.getString("companyId"));
        }
    }
}
