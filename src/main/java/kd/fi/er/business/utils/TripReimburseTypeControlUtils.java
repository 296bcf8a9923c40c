/*
 * Decides whether travel request bills are reimbursed on the grid form or on the common form.
 * getReimType reads the type recorded on a request's trip rows, or else the company's
 * tripreimbursetype parameter. getTripReqBillReimType turns that type into a form id.
 * setTripReqBillReimType writes it onto every trip row, so later reimbursements of those requests
 * keep the same type.
 */
package kd.fi.er.business.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差申请单的报销方式：网格式（grid）或普通（common）。申请单首次报销时记下报销方式（行程 tripreimbursetype），
 * 之后按记下的方式报销；未记下时按申请人公司的参数 tripreimbursetype。
 */
public class TripReimburseTypeControlUtils {

    private static final String REQ_BILL = "er_tripreqbill";
    private static final String GRID = "grid";
    private static final String COMMON = "common";

    /** 所选出差申请单的申请人公司是否相同 */
    public static boolean companyIsSame(List<Long> reqBillIds) {
        // Null companies also count as one distinct value.
        Set<Object> companies = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(REQ_BILL, "company", new QFilter[]{new QFilter("id", "in", reqBillIds)})) {
            companies.add(row.get("company"));
        }
        // An empty id list or no matching bills gives true, as does a single shared company.
        return companies.size() <= 1;
    }

    /** 所选出差申请单报销时打开的单据：网格式为 er_tripreim_inter_mb / er_tripreimburse_cardgrid，否则 er_tripreimbursebill(_mob) */
    public static String getTripReqBillReimType(List<Long> reqBillIds, boolean isMobile) {
        // E.g. a recorded "grid" on mobile opens er_tripreim_inter_mb; any type other than "grid"
        // opens a common form.
        boolean grid = GRID.equals(getReimType(reqBillIds));
        if (isMobile) {
            return grid ? "er_tripreim_inter_mb" : "er_tripreimbursebill_mob";
        }
        return grid ? "er_tripreimburse_cardgrid" : "er_tripreimbursebill";
    }

    /** 在所选出差申请单的行程上记下报销方式 */
    public static void setTripReqBillReimType(List<Long> reqBillIds) {
        String reimType = getReimType(reqBillIds);
        // Loads only the id and the trip rows' tripreimbursetype before setting that field and
        // saving.
        DynamicObject[] reqBills = BusinessDataServiceHelper.load(REQ_BILL, "id,tripentry.tripreimbursetype",
            new QFilter[]{new QFilter("id", "in", reqBillIds)});
        for (DynamicObject reqBill : reqBills) {
            for (DynamicObject trip : reqBill.getDynamicObjectCollection("tripentry")) {
                trip.set("tripreimbursetype", reimType);
            }
        }
        SaveServiceHelper.save(reqBills);
    }

    private static String getReimType(List<Long> reqBillIds) {
        // One joined row of the matching requests decides the type for every selected id.
        DynamicObject first = QueryServiceHelper.queryOne(REQ_BILL, "company,tripentry.tripreimbursetype",
            new QFilter[]{new QFilter("id", "in", reqBillIds)});
        // When no request matches, the type falls back to common.
        if (first == null) {
            return COMMON;
        }
        String recorded = first.getString("tripentry.tripreimbursetype");
        // A recorded type wins over the company parameter, even if the parameter changes later.
        if (StringUtils.isNotBlank(recorded)) {
            return recorded;
        }
        // Only the parameter value "grid" selects grid; null or any other value gives common.
        return GRID.equals(SystemParamterUtil.getTripReimburseType(ErCommonUtils.getPk(first.get("company")))) ? GRID : COMMON;
    }
}
