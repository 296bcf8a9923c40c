package kd.fi.er.business.invoicecloud.v2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入时使用的发票类型，按发票类型编码查找
 */
public class InvoiceTypeGroup {

    private final Map<String, DynamicObject> byNumber = new HashMap<>();

    public InvoiceTypeGroup(List<DynamicObject> invoiceTypes) {
        for (DynamicObject type : invoiceTypes) {
            byNumber.put(type.getString("number"), type);
        }
    }

    /** The invoice type with that number (id, number, name, isvat, isspecial, expenseitem), or null. */
    public DynamicObject get(String number) {
        return number == null ? null : byNumber.get(number);
    }
}
