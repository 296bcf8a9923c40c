package kd.fi.er.business.trip.supplier.meituan.utils;

import kd.fi.er.business.utils.ErStdConfig;

/**
 * 美团商旅工具
 */
public class MeiTuanTripUtil {

    /** The key that Meituan private keys are encrypted with: er_stdconfig "meiTuanSecretKey". */
    public static String getMeiTuanSecretKey() {
        return ErStdConfig.get("meiTuanSecretKey");
    }
}
