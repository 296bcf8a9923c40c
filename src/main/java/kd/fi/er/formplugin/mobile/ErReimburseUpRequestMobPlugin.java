package kd.fi.er.formplugin.mobile;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 移动端报销单：借款冲销与关联申请
 */
public class ErReimburseUpRequestMobPlugin extends AbstractMobBillPlugIn {

    /**
     * The write-off area (flex_writeoff) shows while the bill writes off loans or apply bills, or
     * always with alwaysShow; the loan and the apply card lists each show only with rows.
     */
    public static void hiddenOrShowWriteOff(IDataModel model, IFormView view, boolean alwaysShow) {
        boolean loans = model.getEntryRowCount("writeoffmoney") > 0;
        boolean applies = model.getEntryRowCount("writeoffapply") > 0;
        view.setVisible(alwaysShow || loans || applies, "flex_writeoff");
        view.setVisible(loans, "writeoffmoney");
        view.setVisible(applies, "writeoffapply");
    }
}
