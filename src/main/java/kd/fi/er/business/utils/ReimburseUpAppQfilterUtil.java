/*
 * Adds a business-item condition to the filter a reimbursement uses to pull in request bills, so
 * only requests with the bill's own item are offered.
 */
package kd.fi.er.business.utils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

/**
 * 报销单引入上游申请单的过滤条件
 */
public class ReimburseUpAppQfilterUtil {

    /**
     * 特殊业务场景：单据选了业务事项时，只引入同一业务事项的申请单。
     *
     * @param model                报销单
     * @param qFilter              申请单过滤条件（就地追加）
     * @param reimbursetypeQfilter 报销类型条件，由调用方另行追加
     * @return qFilter
     */
    public static QFilter setBizitemFilter(IDataModel model, QFilter qFilter, QFilter reimbursetypeQfilter) {
        // Bills without a bizitem field, or with it empty, leave the filter as it was passed in.
        if (model.getProperty("bizitem") != null) {
            Long bizitemId = ErCommonUtils.getPk(model.getValue("bizitem"));
            if (bizitemId != null) {
                qFilter.and(new QFilter("bizitem", "=", bizitemId));
            }
        }
        return qFilter;
    }
}
