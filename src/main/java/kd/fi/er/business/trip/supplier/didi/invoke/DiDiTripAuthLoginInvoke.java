package kd.fi.er.business.trip.supplier.didi.invoke;

import java.util.HashMap;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 滴滴：企业授权单点登录
 */
public class DiDiTripAuthLoginInvoke {

    /** The sign-on url from DIDI; the text "null" when DIDI gave none. */
    public String login() {
        Object result = TripCommonUtil.invoke(Supplier.DIDI.getValue(), null, null, "authLogin", new HashMap<>(2));
        JSONObject data = (JSONObject) TripCommonUtil.getFieldMapResult(result).get("data");
        return String.valueOf(data == null ? null : data.getString("url"));
    }
}
