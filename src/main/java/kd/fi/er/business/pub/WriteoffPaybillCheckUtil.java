/*
 * Checks that a public reimbursement may write off prepayment bills. One check makes sure the
 * existing write-off rows and the newly chosen ones add up to no more than one prepayment bill
 * number. The other checks one prepayment's status and, in core-info mode, whether another
 * reimbursement still in progress already writes it off. Each check returns null when it passes,
 * or else a localized message naming the bills, which the caller can show.
 */
package kd.fi.er.business.pub;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对公报销核销预付单的校验（对公报销推送应付时）
 */
public class WriteoffPaybillCheckUtil {

    /** 预付单已付款状态 */
    private static final String PAID = "G";

    /** 在途（已提交至审核中）的对公报销单状态 */
    private static final String ONWAY_STATUS = "B,C,D";

    /**
     * 单一单号规则：核销行（writeoffmoney 的 loanbillnov1）已有的单号与新选的单号合起来只能是一张预付单，否则返回提示。
     */
    public static String validateSingleBillNoConflict(DynamicObjectCollection existingEntries, Set<String> newBillNos) {
        // LinkedHashSet drops duplicates and keeps first-seen order, existing rows first. For
        // example, existing "P1","P1" with new {"P1"} gives size 1 and passes, while new {"P2"}
        // gives "P1、P2".
        Set<String> billNos = new LinkedHashSet<>();
        for (DynamicObject row : existingEntries) {
            String billNo = row.getString("loanbillnov1");
            // Rows with a null or empty number are skipped, so blank write-off rows are not
            // counted as a bill.
            if (billNo != null && !billNo.isEmpty()) {
                billNos.add(billNo);
            }
        }
        billNos.addAll(newBillNos);
        // If there are no existing numbers and no new ones, the size is 0 and the check passes.
        if (billNos.size() > 1) {
            return String.format(ResManager.loadKDString("一张对公报销单只能核销一张预付单，当前涉及：%s。",
                    "WriteoffPaybillCheckUtil_0", "fi-er-business"), String.join("、", billNos));
        }
        return null;
    }

    /**
     * 逐单校验：预付单须已付款；核心信息模式下还不能已被在途的对公报销单核销。通过时为 null，否则返回提示。
     */
    public static String validateSingleBill(String entity, Long billId, String billNo, boolean coreInfoMode) {
        DynamicObject bill = QueryServiceHelper.queryOne(entity, "billstatus", new QFilter[]{new QFilter("id", "=", billId)});
        // A prepayment that cannot be found is reported as unpaid.
        if (bill == null || !PAID.equals(bill.getString("billstatus"))) {
            return String.format(ResManager.loadKDString("预付单“%s”未付款，不能核销。", "WriteoffPaybillCheckUtil_1", "fi-er-business"), billNo);
        }
        // This check runs only in core-info mode. It matches any public reimbursement whose
        // writeoffmoney row has this prepayment as sourcebillid.
        if (coreInfoMode && QueryServiceHelper.exists("er_publicreimbursebill", new QFilter[]{
                new QFilter("writeoffmoney.sourcebillid", "=", billId),
                new QFilter("billstatus", "in", Arrays.asList(ONWAY_STATUS.split(",")))})) {
            return String.format(ResManager.loadKDString("预付单“%s”已被在途的对公报销单核销，请先完成该单据。", "WriteoffPaybillCheckUtil_2", "fi-er-business"), billNo);
        }
        return null;
    }
}
