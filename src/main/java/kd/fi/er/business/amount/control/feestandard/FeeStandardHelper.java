/*
 * Looks up a business item by its number through the platform's cached single-record load.
 */
package kd.fi.er.business.amount.control.feestandard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用标准
 */
public class FeeStandardHelper {

    /** 按编码取业务事项（er_bizitem）；编码为空或没有该业务事项时为 null。 */
    public static DynamicObject queryBizItem(String number) {
        // Blank numbers, including whitespace-only ones, skip the lookup and return null.
        if (StringUtils.isBlank(number)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache("er_bizitem", new QFilter[]{new QFilter("number", "=", number)});
    }
}
