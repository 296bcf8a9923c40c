/* Platform stand-in: shows a bill or base-data record, new or by pk. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Holds the record's pk and a bill status that starts as ADDNEW.
 */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public int getBillStatusValue() {
        return billStatus.getValue();
    }
}
