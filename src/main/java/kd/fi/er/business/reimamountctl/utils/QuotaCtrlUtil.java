/*
 * Limits the happen-date picker to the current row's startdate and enddate taken from the model,
 * passing both values to the control unchanged, null included.
 */
package kd.fi.er.business.reimamountctl.utils;

import java.util.Date;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.DateEdit;

/**
 * 报销额度控制
 */
public class QuotaCtrlUtil {

    /** 行程的费用发生日期只能在当前行程的开始、结束日期之间。 */
    public static void setHappenDateSelectedRange(IDataModel model, DateEdit happenDate) {
        happenDate.setMinDate((Date) model.getValue("startdate"));
        happenDate.setMaxDate((Date) model.getValue("enddate"));
    }
}
