/*
 * Reads every invoice type row and derives sets of type numbers from its flags. Each call runs a
 * fresh unfiltered query, and nothing is cached between calls.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票类型，读自基础资料 er_invoicetype：number（发票云的发票类型编码）、name、isvat（增值税发票）、
 * isspecial（增值税专用发票，税额可抵扣）、expenseitem（该类发票默认的费用项目）
 */
public class InvoiceTypeUtils {

    private static final String ENTITY = "er_invoicetype";

    /** Every invoice type (id, number, name, isvat, isspecial, expenseitem). */
    public static DynamicObjectCollection loadInvoiceModels() {
        return QueryServiceHelper.query(ENTITY, "id,number,name,isvat,isspecial,expenseitem", null);
    }

    /** 增值税发票类型编码 */
    public static Set<String> loadVatInvoiceTypes() {
        // Only the number of each row whose isvat flag is true is kept, and duplicate numbers
        // collapse in the set.
        return loadInvoiceModels().stream().filter(type -> type.getBoolean("isvat"))
                .map(type -> type.getString("number")).collect(Collectors.toSet());
    }

    /** 增值税专用发票类型编码 */
    public static Set<String> loadSpecialInvoiceTypes() {
        return loadInvoiceModels().stream().filter(type -> type.getBoolean("isspecial"))
                .map(type -> type.getString("number")).collect(Collectors.toSet());
    }
}
