/*
 * Two reimbursement helpers: one totals the loan write-off amounts on the bill, the other groups
 * invoice seat grades by invoice type.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销工具
 */
public class ReimburseUtils {

    /** What the bill writes off against its payment: the loans written off, in the bill currency. */
    public static BigDecimal sumOffsetAmount(IDataModel model, IFormView view) {
        // Sums curraccloanamount over the writeoffmoney entry rows through AmountUtils.
        return AmountUtils.getEntryAmount(model, "writeoffmoney", "curraccloanamount");
    }

    /** 发票上的座位等级（如车票、机票），按发票类型分组：发票类型编码 -> 座位等级 */
    public static Map<String, List<String>> getSeatGrade(List<DynamicObject> invoices) {
        // The linked map keeps invoice types in the order they first appear.
        Map<String, List<String>> seatGrades = new LinkedHashMap<>();
        for (DynamicObject invoice : invoices) {
            String seatGrade = invoice.getString("seatgrade");
            // Invoices with a blank seat grade are dropped; e.g. two train tickets with "second"
            // and "first" give that type -> ["second", "first"], in invoice order.
            if (StringUtils.isNotBlank(seatGrade)) {
                seatGrades.computeIfAbsent(invoice.getString("invoicetype"), k -> new ArrayList<>()).add(seatGrade);
            }
        }
        return seatGrades;
    }
}
