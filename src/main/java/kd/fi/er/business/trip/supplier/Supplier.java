/*
 * Lists the trip suppliers. Each value is the supplier-record number that the DIDI and GAODE
 * invokers pass to TripCommonUtil.invoke. Values match the constant names except TRIPBIZ and
 * CHENGXI, which use mixed case.
 */
package kd.fi.er.business.trip.supplier;

/**
 * 商旅服务商。getValue() 是服务商记录的编码（number）。
 */
public enum Supplier {
    TONGCHENG("TONGCHENG"),
    XIECHENG("XIECHENG"),
    ALI("ALI"),
    CHAILVYIHAO("CHAILVYIHAO"),
    GAODE("GAODE"),
    DIDI("DIDI"),
    QICHENG("QICHENG"),
    MEIYA("MEIYA"),
    MEITUAN_NEW("MEITUAN_NEW"),
    FANJIA("FANJIA"),
    ALIQIYEMA("ALIQIYEMA"),
    TRIPBIZ("TripBiz"),
    CHENGXI("ChengXi"),
    MEITUAN("MEITUAN"),
    ZHONGXING("ZHONGXING");

    private final String value;

    Supplier(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
